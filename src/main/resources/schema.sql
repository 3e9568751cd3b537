-- Tables of the bulk loads; safe to run again on a database that already holds them
create table if not exists tbl_mul_comercios (des_grupo varchar(50), num_afiliacion varchar(50), des_comercio varchar(200));
create table if not exists tbl_mul_giros (des_grupo varchar(50), num_giro varchar(50), des_giro varchar(200));
create table if not exists tbl_mul_tarjetas (des_grupo varchar(50), num_tarjeta varchar(50), des_tarjeta varchar(200));
create table if not exists tbl_mul_logcomercios (des_grupo varchar(50), num_afiliacion varchar(50), des_comercio varchar(200),
    des_movimiento varchar(10), des_usuario varchar(50), fec_movimiento varchar(10), hor_movimiento varchar(8));
create table if not exists tbl_mul_loggiros (des_grupo varchar(50), num_giro varchar(50), des_giro varchar(200),
    des_movimiento varchar(10), des_usuario varchar(50), fec_movimiento varchar(10), hor_movimiento varchar(8));
create table if not exists tbl_mul_logtarjetas (des_grupo varchar(50), num_tarjeta varchar(50), des_tarjeta varchar(200),
    des_movimiento varchar(10), des_usuario varchar(50), fec_movimiento varchar(10), hor_movimiento varchar(8));
create table if not exists tbl_mul_catbines (num_bin varchar(6) primary key);
merge into tbl_mul_catbines values ('411111'), ('455555'), ('520000'), ('540000');
