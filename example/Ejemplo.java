/*
 * Example in the place of the web application that calls Masivas: it binds jdbc/MUL through Simple-JNDI to an H2
 * database in target/, runs schema.sql on it, makes one call and prints its result and the group's rows after it.
 *   alta <comercios|giros|tarjetas> <grupo> <usuario> <archivo.csv>
 *   baja <comercios|giros|tarjetas> <grupo> <usuario>
 */
import java.io.BufferedReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;

import Cargas.Masivas;

public class Ejemplo {

    public static void main(String[] args) throws Exception {
        if (args.length < 4 || !List.of("comercios", "giros", "tarjetas").contains(args[1])) {
            System.out.println("Uso: alta <comercios|giros|tarjetas> <grupo> <usuario> <archivo.csv>"
                    + " | baja <comercios|giros|tarjetas> <grupo> <usuario>");
            return;
        }
        System.setProperty("java.naming.factory.initial", "org.osjava.sj.MemoryContextFactory");
        System.setProperty("org.osjava.sj.jndi.shared", "true");
        JdbcDataSource ds = new JdbcDataSource();
        ds.setURL("jdbc:h2:./target/ejemplo");
        try (Connection conn = ds.getConnection()) {
            conn.createStatement().execute("runscript from 'classpath:/schema.sql'");
        }
        InitialContext ctx = new InitialContext();
        ctx.bind("jdbc/MUL", ds);

        Masivas masivas = new Masivas();
        String tipo = args[1], grupo = args[2], usuario = args[3];
        String resultado;
        if (args[0].equals("alta")) {
            try (BufferedReader br = Files.newBufferedReader(Paths.get(args[4]))) {
                resultado = tipo.equals("comercios") ? masivas.CargaMasivaComercios(grupo, usuario, br)
                        : tipo.equals("giros") ? masivas.CargaMasivaGiros(grupo, usuario, br)
                        : masivas.CargaMasivaTarjeta(grupo, usuario, br);
            }
        } else {
            String[][] tabla = filas(ds, tipo, grupo);
            resultado = tipo.equals("comercios") ? masivas.EliminaTodosComercios(grupo, usuario, tabla)
                    : tipo.equals("giros") ? masivas.EliminaTodosGiros(grupo, usuario, tabla)
                    : masivas.EliminaTodosTarjetas(grupo, usuario, tabla);
        }
        System.out.println("Resultado: " + resultado);
        System.out.println("tbl_mul_" + tipo + ", grupo " + grupo + ":");
        for (String[] fila : filas(ds, tipo, grupo)) {
            System.out.println("  " + String.join(",", fila));
        }
    }

    // The group's rows {des_grupo, number, description}; tipo is one of the three names checked in main
    private static String[][] filas(DataSource ds, String tipo, String grupo) throws Exception {
        List<String[]> filas = new ArrayList<String[]>();
        try (Connection conn = ds.getConnection();
                PreparedStatement ps = conn.prepareStatement("select * from tbl_mul_" + tipo + " where des_grupo=?")) {
            ps.setString(1, grupo);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                filas.add(new String[] { rs.getString(1), rs.getString(2), rs.getString(3) });
            }
        }
        return filas.toArray(new String[0][]);
    }
}
