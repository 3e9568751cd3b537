package Cargas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.BufferedReader;
import java.io.StringReader;
import java.net.ConnectException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.naming.InitialContext;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import Tandem.ServidorTandem;

// Masivas as the web application calls it: jdbc/MUL bound in JNDI to an in-memory H2 database made from
// schema.sql, and the Tandem stand-in listening on the port of Tandem/config.properties
class MasivasTest {

    private final Masivas masivas = new Masivas();
    /**
     * Held open so the in-memory database lives until detener closes it; once the last connection
     * closes H2 drops it, which is what empties the tables between tests.
     */
    private Connection conn;
    /**
     * One server for each test, so the groups it remembers from Add and Del start empty every
     * time.
     */
    private ServidorTandem tandem;

    @BeforeAll
    static void jndi() {
        // Simple-JNDI's in-memory context; the shared flag makes every InitialContext see the same
        // bindings, so a context created inside Masivas finds jdbc/MUL.
        System.setProperty("java.naming.factory.initial", "org.osjava.sj.MemoryContextFactory");
        System.setProperty("org.osjava.sj.jndi.shared", "true");
    }

    @BeforeEach
    void iniciar() throws Exception {
        JdbcDataSource ds = new JdbcDataSource();
        ds.setURL("jdbc:h2:mem:mul");
        conn = ds.getConnection();
        conn.createStatement().execute("runscript from 'classpath:/schema.sql'");
        // rebind rather than bind because the shared context still holds jdbc/MUL from the
        // previous test, and bind would fail on the existing name.
        new InitialContext().rebind("jdbc/MUL", ds);
        Properties config = new Properties();
        config.load(getClass().getResourceAsStream("/Tandem/config.properties"));
        tandem = new ServidorTandem(Integer.parseInt(config.getProperty("port")));
        // run() loops on accept, so it goes on its own thread to keep the test from blocking.
        tandem.start();
    }

    @AfterEach
    void detener() throws Exception {
        // Closing the server socket makes the blocked accept throw, which ends run's loop and
        // frees the port for the next test's server.
        tandem.cerrar();
        conn.close();
    }

    private static BufferedReader lineas(String... lineas) {
        // Lines are joined with "\n" and no trailing newline, so each argument reads back as
        // exactly one line.
        return new BufferedReader(new StringReader(String.join("\n", lineas)));
    }

    // Each row of the query as its columns joined by commas
    private List<String> filas(String sql) throws Exception {
        List<String> filas = new ArrayList<String>();
        ResultSet rs = conn.createStatement().executeQuery(sql);
        while (rs.next()) {
            List<String> columnas = new ArrayList<String>();
            // JDBC columns are numbered from 1.
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                columnas.add(rs.getString(i));
            }
            filas.add(String.join(",", columnas));
        }
        return filas;
    }

    @Test
    void cargaMasivaComercios() throws Exception {
        // The quotes are kept as part of the number: the row is stored as "1002" with its quotes,
        // and order by 2 puts it first because '"' (0x22) sorts before '1' (0x31).
        assertEquals("00", masivas.CargaMasivaComercios("G1", "ana", lineas("1001,Tienda Uno", "\"1002\",Tienda Dos")));
        assertEquals(List.of("G1,\"1002\",Tienda Dos", "G1,1001,Tienda Uno"), filas("select * from tbl_mul_comercios order by 2"));
        assertEquals(List.of("G1,\"1002\",Tienda Dos,Alta,ana", "G1,1001,Tienda Uno,Alta,ana"),
                filas("select des_grupo, num_afiliacion, des_comercio, des_movimiento, des_usuario from tbl_mul_logcomercios order by 2"));
    }

    @Test
    void eliminaTodosComercios() throws Exception {
        masivas.CargaMasivaComercios("G1", "ana", lineas("1001,Tienda Uno", "<1002>,Tienda Dos"));
        // The last row holds only nulls; the job still answers 00 and logs a Baja only for the two
        // real merchants.
        String[][] tabla = { { "G1", "1001", "Tienda Uno" }, { "G1", "<1002>", "Tienda Dos" }, { null, null, null } };
        assertEquals("00", masivas.EliminaTodosComercios("G1", "luis", tabla));
        assertEquals(List.of(), filas("select * from tbl_mul_comercios"));
        assertEquals(List.of("1001,Tienda Uno,luis", "<1002>,Tienda Dos,luis"),
                filas("select num_afiliacion, des_comercio, des_usuario from tbl_mul_logcomercios where des_movimiento='Baja' order by 1"));

        // the database fails partway: the job answers with the merchant it stopped at
        masivas.CargaMasivaComercios("G1", "ana", lineas("1003,Tienda Tres"));
        // Without its log table the deletion fails after the data step, and the answer is the
        // merchant number where it stopped instead of 00.
        conn.createStatement().execute("drop table tbl_mul_logcomercios");
        assertEquals("1003", masivas.EliminaTodosComercios("G1", "luis", new String[][] { { "G1", "1003", "Tienda Tres" } }));
    }

    @Test
    void cargaMasivaGiros() throws Exception {
        assertEquals("00", masivas.CargaMasivaGiros("G1", "ana", lineas("5411,Supermercados", "5812,Restaurantes")));
        assertEquals(List.of("G1,5411,Supermercados", "G1,5812,Restaurantes"), filas("select * from tbl_mul_giros order by 2"));
        assertEquals(List.of("5411,Alta,ana", "5812,Alta,ana"),
                filas("select num_giro, des_movimiento, des_usuario from tbl_mul_loggiros order by 1"));
    }

    @Test
    void eliminaTodosGiros() throws Exception {
        masivas.CargaMasivaGiros("G1", "ana", lineas("5411,Supermercados", "5812,Restaurantes"));
        String[][] tabla = { { "G1", "5411", "Supermercados" }, { "G1", "5812", "Restaurantes" }, { null, null, null } };
        assertEquals("00", masivas.EliminaTodosGiros("G1", "luis", tabla));
        assertEquals(List.of(), filas("select * from tbl_mul_giros"));
        assertEquals(List.of("5411,Supermercados,luis", "5812,Restaurantes,luis"),
                filas("select num_giro, des_giro, des_usuario from tbl_mul_loggiros where des_movimiento='Baja' order by 1"));
    }

    @Test
    void cargaMasivaTarjeta() throws Exception {
        assertEquals("00", masivas.CargaMasivaTarjeta("G1", "ana", lineas("4111111111111111,Tarjeta Uno", "5200001234567890,Tarjeta Dos")));
        assertEquals(List.of("G1,4111111111111111,Tarjeta Uno", "G1,5200001234567890,Tarjeta Dos"),
                filas("select * from tbl_mul_tarjetas order by 2"));
        assertEquals(List.of("4111111111111111,Alta,ana", "5200001234567890,Alta,ana"),
                filas("select num_tarjeta, des_movimiento, des_usuario from tbl_mul_logtarjetas order by 1"));
    }

    @Test
    void eliminaTodosTarjetas() throws Exception {
        masivas.CargaMasivaTarjeta("G1", "ana", lineas("4111111111111111,Tarjeta Uno", "5200001234567890,Tarjeta Dos"));
        String[][] tabla = { { "G1", "4111111111111111", "Tarjeta Uno" }, { "G1", "5200001234567890", "Tarjeta Dos" }, { null, null, null } };
        assertEquals("00", masivas.EliminaTodosTarjetas("G1", "luis", tabla));
        assertEquals(List.of(), filas("select * from tbl_mul_tarjetas"));
        assertEquals(List.of("4111111111111111,Tarjeta Uno,luis", "5200001234567890,Tarjeta Dos,luis"),
                filas("select num_tarjeta, des_tarjeta, des_usuario from tbl_mul_logtarjetas where des_movimiento='Baja' order by 1"));
    }

    @Test
    void tandemRechazaAltaYBajaRepetidas() throws Exception {
        masivas.CargaMasivaComercios("G1", "ana", lineas("1001,Tienda Uno"));
        // Tandem already holds 1001 in G1 from the first call, so the Add returns 05, which
        // appears after the message, and the table keeps a single row.
        assertEquals(" No se cargaron todos los comercios, Error con Servidor Tandem:05",
                masivas.CargaMasivaComercios("G1", "ana", lineas("1001,Tienda Uno")));
        assertEquals(List.of("G1,1001,Tienda Uno"), filas("select * from tbl_mul_comercios"));

        String[][] tabla = { { "G1", "1001", "Tienda Uno" } };
        masivas.EliminaTodosComercios("G1", "luis", tabla);
        // The first deletion removed 1001 from Tandem's group, so a second Del gets 14; the log
        // ends with one Alta and one Baja, as the failed calls add no rows.
        assertEquals(" No se eliminaron todos los comercios, Error con Servidor Tandem:14",
                masivas.EliminaTodosComercios("G1", "luis", tabla));
        assertEquals(List.of("Alta", "Baja"), filas("select des_movimiento from tbl_mul_logcomercios order by 1"));
    }

    @Test
    void giroNoValido() throws Exception {
        // The three-digit 541 is rejected and reported after 00, each notice preceded by four
        // spaces, while the valid line in the same file is still loaded.
        assertEquals("00    giro no valida:541", masivas.CargaMasivaGiros("G1", "ana", lineas("541,Corto", "5411,Supermercados")));
        assertEquals(List.of("G1,5411,Supermercados"), filas("select * from tbl_mul_giros"));
    }

    @Test
    void tarjetasRechazadas() throws Exception {
        masivas.CargaMasivaTarjeta("G1", "ana", lineas("4111111111111111,Tarjeta Uno"));
        // Notices follow input order: a card already loaded under G1 counts as already added even
        // when loading into G2, and only 4555551111111111 reaches G2.
        assertEquals("00    Tarjeta ya agregada:4111111111111111    Tarjeta con Bin Incorrecto:9999991111111111"
                + "    Tarjeta no valida:41111111111",
                masivas.CargaMasivaTarjeta("G2", "ana", lineas("4111111111111111,Otra", "9999991111111111,Bin malo",
                        "41111111111,Corta", "4555551111111111,Buena")));
        assertEquals(List.of("G1,4111111111111111", "G2,4555551111111111"), filas("select des_grupo, num_tarjeta from tbl_mul_tarjetas order by 2"));
    }

    @Test
    void tandemSinEscuchar() throws Exception {
        // With the server closed, CargaMasivaComercios returns the exception's message,
        // CargaMasivaGiros lets ConnectException escape, and neither writes rows.
        tandem.cerrar();
        assertEquals("Connection refused", masivas.CargaMasivaComercios("G1", "ana", lineas("1001,Tienda Uno")));
        assertThrows(ConnectException.class, () -> masivas.CargaMasivaGiros("G1", "ana", lineas("5411,Supermercados")));
        // union all works because both tables share the same three-column layout, giving one check
        // for both.
        assertEquals(List.of(), filas("select * from tbl_mul_comercios union all select * from tbl_mul_giros"));
    }
}
