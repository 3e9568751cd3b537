/*
 * Bulk-loads and bulk-removes three kinds of keyed entries for a group: merchant numbers,
 * four-character codes and 16-digit card numbers. Each change is recorded in a database, and for
 * the first two kinds it is sent to a remote server first. Merchant and code batches build one XML
 * request template per call. For each input row they put the escaped key in place of a
 * placeholder, send it over a socket and read one reply. Only on reply code 00 do they run the
 * matching insert or delete plus a log row through ejecutarActualizacion. Card batches touch only
 * the database, screening rows with existeRegistro, and every public method returns a status
 * string that starts as 00.
 */
package Cargas;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Has no fields, so every call builds its own socket, connection and parser; separate calls share
 * only the properties file and the database.
 */
public class Masivas {

    /**
     * Reads lines of the form key,description from br and, per line, asks the server to add the
     * key before inserting it locally. Returns 00 when every line succeeded. A non-00 reply
     * replaces the status with a message carrying that code, but the loop continues. An exception
     * stops the batch and returns the key being processed or the exception message.
     */
    public String CargaMasivaComercios(String grupo, String user, BufferedReader br) throws IOException, Exception {
        String tmp = "";
        // The template is built once, so every request in the batch carries the same Date, Time
        // and Seq_Num 0001; only the Item placeholder COMXXX differs per line.
        String regla = ReglaCargaMasivaComercio(grupo, user);
        String trama = "";
        String tandem = "00";
        String recibe = "";
        int posicion = 0;

        // Captured once, so all log rows of this batch share one date (yyyy/MM/dd) and one time
        // (HH:mm:ss).
        String fecha = ObtenerFecha();
        String tiempo = ObtenerHora();

        try {

            // One socket serves the whole batch; requests go out strictly one at a time, each
            // waiting for its reply before the next line is read.
            Socket socket = new Socket();
            InetAddress addr = InetAddress.getByName(ObtenerHost());
            SocketAddress sockaddr = new InetSocketAddress(addr, Integer.parseInt(ObtenerPuerto()));
            // The timeout property is in milliseconds and bounds the connect; a missing or
            // non-numeric port or timeout makes parseInt throw before any socket I/O, landing in
            // the outer catch.
            socket.connect(sockaddr, Integer.parseInt(ObtenerTimeOut()));
            DataInputStream delServidor = new DataInputStream(socket.getInputStream());
            DataOutputStream alServidor = new DataOutputStream(socket.getOutputStream());

            javax.naming.InitialContext ctx = new javax.naming.InitialContext();
            // The connection comes from the container's JNDI data source and is closed on every
            // path by the close calls, the catch and the finally below.
            javax.sql.DataSource ds = (javax.sql.DataSource) ctx.lookup("jdbc/MUL");
            Connection conn = ds.getConnection();
            Statement stmt = conn.createStatement();

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // the server response never carries a DOCTYPE; refusing it blocks external entities
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // One builder is reused to parse every reply in the batch.
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = null;
            try {

                // The same timeout applies to each readUTF: if the server sends no reply in time,
                // a SocketTimeoutException ends the batch through the catch.
                socket.setSoTimeout(Integer.parseInt(ObtenerTimeOut()));
                while ((tmp = br.readLine()) != null) {

                    posicion = tmp.indexOf(",");
                    // The key is escaped because it lands inside a double-quoted attribute of an
                    // already serialized string; replace swaps every COMXXX occurrence, and the
                    // template holds exactly one.
                    trama = regla.replace("COMXXX", escaparXML(tmp.substring(0, posicion)));
                    System.out.println("Multiva:Enviar Regla masiva tandem:" + trama);
                    // writeUTF sends a two-byte length followed by modified UTF-8, so one request
                    // is limited to 65535 encoded bytes; readUTF expects the reply in the same
                    // framing and blocks until it arrives.
                    alServidor.writeUTF(trama);
                    recibe = delServidor.readUTF();
                    System.out.println("Multiva:Respuesta Regla masiva tandem:" + recibe);

                    // The reply arrives as a bare element string, so a declaration is prefixed
                    // before parsing.
                    recibe = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + recibe;

                    // A malformed reply throws here and ends the batch through the catch.
                    document = builder.parse(new org.xml.sax.InputSource(new java.io.StringReader(recibe)));

                    NodeList nlist = document.getElementsByTagName("MESSAGE");
                    // The reply code is the value of the second attribute, by position in the
                    // attribute map, of the first MESSAGE element; with no MESSAGE element,
                    // item(0) is null and the call throws.
                    recibe = nlist.item(0).getAttributes().item(1).getNodeValue();
                    // Only 00 counts as success, so the database is changed only for keys the
                    // server accepted.
                    if (recibe.equals("00")) {
                        // Each line is inserted as group, key, description, then logged with
                        // action Alta, the user and the batch date and time; placeholders carry
                        // commas or quotes in the description into the table as plain text.
                        ejecutarActualizacion(conn, "insert into tbl_mul_comercios values(?,?,?)", grupo, tmp.substring(0, posicion), tmp.substring((posicion + 1), tmp.length()));
                        ejecutarActualizacion(conn, "insert into tbl_mul_logcomercios values(?,?,?,'Alta',?,?,?)", grupo, tmp.substring(0, posicion), tmp.substring((posicion + 1), tmp.length()), user, fecha, tiempo);
                    } else {
                        // Overwrites rather than appends, so after several rejected lines only the
                        // last code is reported, and a later success does not reset it.
                        tandem = " No se cargaron todos los comercios, Error con Servidor Tandem:" + recibe;
                    }
                }
                // Normal end of input: handles are closed and nulled so the finally block skips
                // them.
                stmt.close();
                stmt = null;
                conn.close();
                conn = null;

                // Closing a socket stream also closes the socket, so the explicit socket close
                // that follows has nothing left to release.
                alServidor.close();
                delServidor.close();
                socket.close();
            } catch (Exception e) {
                // Any failure inside the loop, whether a timeout, a parse error or an SQL error,
                // stops the remaining lines; lines already handled are not undone.
                System.out.println("Multiva:Masivas: Error Carga Masiva Comercios:" + e.getMessage());
                stmt.close();
                stmt = null;
                conn.close();
                conn = null;

                alServidor.close();
                delServidor.close();
                socket.close();
                // Reports the key of the failing line. If that line had no comma, this substring
                // throws again, the finally still runs, and the outer catch returns that
                // exception's message instead.
                tandem = tmp.substring(0, posicion);
            } finally {
                // Reached with non-null handles only when a close in the catch above threw; it
                // retries the close and passes any SQLException on to the outer catch.
                if (stmt != null) {
                    try {
                        stmt.close();
                        stmt = null;
                    } catch (SQLException sqlEx) {
                        throw sqlEx;
                    }
                }
                if (conn != null) {
                    try {
                        conn.close();
                        conn = null;
                    } catch (SQLException sqlEx) {
                        throw sqlEx;
                    }
                }
            }
        } catch (Exception ex) {
            // Covers setup failures (properties, address lookup, connect, JNDI, parser) and
            // anything thrown from the blocks above; this method returns the message instead of
            // rethrowing.
            System.out.println("Multiva:Masivas: Error Carga Masiva Todos Comercios:" + ex.toString());
            tandem = ex.getMessage();
        }
        return tandem;

    }

    /**
     * Removes listed keys from the server and the database. Each tabla row holds a non-null marker
     * in column 0, the key in column 1 and the log description in column 2. The loop stops at the
     * first row whose column 0 is null, so for {{x,111,A},{null,222,B}} only 111 is sent.
     */
    public String EliminaTodosComercios(String grupo, String user, String[][] tabla) throws IOException, Exception {
        String tmp = "";
        // The template is built with Proc_cde Del and the same COMXXX placeholder as the load.
        String regla = GeneraReglaEliminarComercio(grupo, user);
        String trama = "";
        String tandem = "00";
        String recibe = "";

        String fecha = ObtenerFecha();
        String tiempo = ObtenerHora();

        try {

            Socket socket = new Socket();
            InetAddress addr = InetAddress.getByName(ObtenerHost());
            SocketAddress sockaddr = new InetSocketAddress(addr, Integer.parseInt(ObtenerPuerto()));
            socket.connect(sockaddr, Integer.parseInt(ObtenerTimeOut()));
            DataInputStream delServidor = new DataInputStream(socket.getInputStream());
            DataOutputStream alServidor = new DataOutputStream(socket.getOutputStream());

            javax.naming.InitialContext ctx = new javax.naming.InitialContext();
            javax.sql.DataSource ds = (javax.sql.DataSource) ctx.lookup("jdbc/MUL");
            Connection conn = ds.getConnection();
            Statement stmt = conn.createStatement();

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // the server response never carries a DOCTYPE; refusing it blocks external entities
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = null;
            try {

                socket.setSoTimeout(Integer.parseInt(ObtenerTimeOut()));
                for (int b = 0; b < tabla.length && tabla[b][0] != null; b++) {
                    tmp = tabla[b][1];
                    // The key comes from column 1 and is escaped as in the load.
                    trama = regla.replace("COMXXX", escaparXML(tmp));
                    System.out.println("Multiva:Enviar Regla masiva tandem:" + trama);
                    alServidor.writeUTF(trama);
                    recibe = delServidor.readUTF();
                    System.out.println("Multiva:Respuesta Regla masiva tandem:" + recibe);

                    recibe = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + recibe;

                    document = builder.parse(new org.xml.sax.InputSource(new java.io.StringReader(recibe)));

                    NodeList nlist = document.getElementsByTagName("MESSAGE");
                    // Decodes the reply the same way as the loads: the second attribute of the
                    // first MESSAGE element.
                    recibe = nlist.item(0).getAttributes().item(1).getNodeValue();
                    if (recibe.equals("00")) {
                        // The delete matches both group and key, so the same key under another
                        // group is left alone; the log row carries action Baja and the description
                        // from column 2.
                        ejecutarActualizacion(conn, "delete from tbl_mul_comercios where des_grupo=? and num_afiliacion=?", grupo, tmp);
                        ejecutarActualizacion(conn, "insert into tbl_mul_logcomercios  values(?,?,?,'Baja',?,?,?)", grupo, tmp, tabla[b][2], user, fecha, tiempo);
                    } else {
                        // As in the load, a rejected key only overwrites the status, and the loop
                        // moves on to the next row.
                        tandem = " No se eliminaron todos los comercios, Error con Servidor Tandem:" + recibe;
                    }
                }
                stmt.close();
                stmt = null;
                conn.close();
                conn = null;

                alServidor.close();
                delServidor.close();
                socket.close();
            } catch (Exception e) {
                System.out.println("Multiva:Masivas: Error eliminar Comercios:" + e.getLocalizedMessage());
                stmt.close();
                stmt = null;
                conn.close();
                conn = null;

                alServidor.close();
                delServidor.close();
                socket.close();
                // tmp holds the key of the row that failed, or an empty string if the failure came
                // before the first row was read.
                tandem = tmp;
            } finally {
                if (stmt != null) {
                    try {
                        stmt.close();
                        stmt = null;
                    } catch (SQLException sqlEx) {
                        throw sqlEx;
                    }
                }
                if (conn != null) {
                    try {
                        conn.close();
                        conn = null;
                    } catch (SQLException sqlEx) {
                        throw sqlEx;
                    }
                }
            }
        } catch (Exception ex) {
            System.out.println("Multiva:Masivas: Error eliminar Todos los Comercios:" + ex.toString());
            // Returns the message rather than throwing, as CargaMasivaComercios does.
            tandem = ex.getMessage();
        }
        return tandem;
    }

    /**
     * Builds the add request as a DOM tree, Heading then Message with User, FIID, App, PGrp and
     * Item children, and serializes it to a string that callers fill in by text replacement. PGrp
     * joins the FIID, a fixed infix and the group: FIID F1 and group G2 give F1_HDCO_G2. grupo and
     * user are set as attributes, so the serializer escapes them.
     */
    private String ReglaCargaMasivaComercio(String grupo, String user) throws Exception {

        String xmlString = "";
        try {

            String fiid = ObtenerFIID();
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = factory.newDocumentBuilder();
            Document doc = docBuilder.newDocument();
            Element heading = doc.createElement("Heading");
            Element message = doc.createElement("Message");
            message.setAttribute("type", "Rqst");
            message.setAttribute("Proc_cde", "Add");
            // Date is yyMMdd and Time is HHmmss, both taken when the template is built, not per
            // request.
            message.setAttribute("Date", ObtenerFechaXML());
            message.setAttribute("Time", ObtenerHoraXML());
            message.setAttribute("Seq_Num", "0001");
            Element userElement = doc.createElement("User");
            userElement.setAttribute("Id", "1");
            userElement.setAttribute("Term", user);
            message.appendChild(userElement);
            Element fiidElement = doc.createElement("FIID");
            fiidElement.setAttribute("Val", fiid);
            message.appendChild(fiidElement);
            Element app = doc.createElement("App");
            app.setAttribute("Val", "PGRP");
            message.appendChild(app);
            Element pgrp = doc.createElement("PGrp");
            pgrp.setAttribute("Val", fiid + "_HDCO_" + grupo);
            message.appendChild(pgrp);
            Element item = doc.createElement("Item");
            // A literal placeholder that callers replace for each row; it must match the string
            // they search for.
            item.setAttribute("Val", "COMXXX");
            message.appendChild(item);

            heading.appendChild(message);
            // The Heading root is appended last, after its subtree is complete; the document holds
            // this single root.
            doc.appendChild(heading);

            TransformerFactory transfac = TransformerFactory.newInstance();
            Transformer trans = transfac.newTransformer();

            // create string from xml tree
            StringWriter sw = new StringWriter();
            StreamResult result = new StreamResult(sw);
            DOMSource source = new DOMSource(doc);
            trans.transform(source, result);
            xmlString = sw.toString();

        } catch (Exception e) {
            System.out.println("Multiva:Masivas: ReglaCargaMasivaComercio:" + e.getLocalizedMessage());
            // Rethrown; the callers build the template before their try block, so the exception
            // leaves the public method directly, before any socket is opened.
            throw e;
        }

        return xmlString;
    }

    /**
     * Builds the same tree as the add template, but with Proc_cde Del.
     */
    private String GeneraReglaEliminarComercio(String grupo, String user) throws Exception {

        String xmlString = "";
        try {

            String fiid = ObtenerFIID();
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = factory.newDocumentBuilder();
            Document doc = docBuilder.newDocument();
            Element heading = doc.createElement("Heading");
            Element message = doc.createElement("Message");
            message.setAttribute("type", "Rqst");
            message.setAttribute("Proc_cde", "Del");
            message.setAttribute("Date", ObtenerFechaXML());
            message.setAttribute("Time", ObtenerHoraXML());
            message.setAttribute("Seq_Num", "0001");
            Element userElement = doc.createElement("User");
            userElement.setAttribute("Id", "1");
            userElement.setAttribute("Term", user);
            message.appendChild(userElement);
            Element fiidElement = doc.createElement("FIID");
            // Only the delete templates upper-case the FIID; PGrp below still uses it as read, so
            // FIID f1 gives FIID Val F1 but PGrp f1_HDCO_G2.
            fiidElement.setAttribute("Val", fiid.toUpperCase());
            message.appendChild(fiidElement);
            Element app = doc.createElement("App");
            app.setAttribute("Val", "PGRP");
            message.appendChild(app);
            Element pgrp = doc.createElement("PGrp");
            pgrp.setAttribute("Val", fiid + "_HDCO_" + grupo);
            message.appendChild(pgrp);
            Element item = doc.createElement("Item");
            item.setAttribute("Val", "COMXXX");
            message.appendChild(item);

            heading.appendChild(message);
            doc.appendChild(heading);

            TransformerFactory transfac = TransformerFactory.newInstance();
            Transformer trans = transfac.newTransformer();

            // create string from xml tree
            StringWriter sw = new StringWriter();
            StreamResult result = new StreamResult(sw);
            DOMSource source = new DOMSource(doc);
            trans.transform(source, result);
            xmlString = sw.toString();

        } catch (Exception e) {
            System.out.println("Multiva:Masivas: GeneraReglaEliminarComercio:" + e.getLocalizedMessage());
            throw e;

        }

        return xmlString;
    }

    public String CargaMasivaGiros(String grupo, String user, BufferedReader br) throws IOException, Exception {
        String tmp = "";
        String regla = ReglaCargaMasivaGiro(grupo, user);
        String trama = "";
        String tandem = "00";
        String recibe = "";
        int posicion = 0;
        String fecha = ObtenerFecha();
        String tiempo = ObtenerHora();
        try {

            Socket socket = new Socket();
            InetAddress addr = InetAddress.getByName(ObtenerHost());
            SocketAddress sockaddr = new InetSocketAddress(addr, Integer.parseInt(ObtenerPuerto()));
            socket.connect(sockaddr, Integer.parseInt(ObtenerTimeOut()));
            DataInputStream delServidor = new DataInputStream(socket.getInputStream());
            DataOutputStream alServidor = new DataOutputStream(socket.getOutputStream());
            javax.naming.InitialContext ctx = new javax.naming.InitialContext();
            javax.sql.DataSource ds = (javax.sql.DataSource) ctx.lookup("jdbc/MUL");
            Connection conn = ds.getConnection();
            Statement stmt = conn.createStatement();
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // the server response never carries a DOCTYPE; refusing it blocks external entities
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = null;
            try {
                socket.setSoTimeout(Integer.parseInt(ObtenerTimeOut()));

                while ((tmp = br.readLine()) != null) {
                    posicion = tmp.indexOf(",");
                    String giro = tmp.substring(0, posicion);
                    // The length is checked on the raw text, so any four characters pass, spaces
                    // included.
                    if (giro.length() == 4) {
                        // The placeholder here is GIRXXX, matching ReglaCargaMasivaGiro.
                        trama = regla.replace("GIRXXX", escaparXML(tmp.substring(0, posicion)));
                        System.out.println("Multiva:Enviar Regla masiva tandem:" + trama);
                        alServidor.writeUTF(trama);
                        recibe = delServidor.readUTF();
                        System.out.println("Multiva:Respuesta Regla masiva tandem:" + recibe);
                        recibe = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + recibe;
                        document = builder.parse(new org.xml.sax.InputSource(new java.io.StringReader(recibe)));
                        NodeList nlist = document.getElementsByTagName("MESSAGE");
                        recibe = nlist.item(0).getAttributes().item(1).getNodeValue();
                        if (recibe.equals("00")) {
                            // Inserted into tbl_mul_giros and logged in tbl_mul_loggiros with
                            // action Alta, using the same value order as the merchant load.
                            ejecutarActualizacion(conn, "insert into tbl_mul_giros values(?,?,?)", grupo, tmp.substring(0, posicion), tmp.substring((posicion + 1), tmp.length()));
                            ejecutarActualizacion(conn, "insert into tbl_mul_loggiros values(?,?,?,'Alta',?,?,?)", grupo, tmp.substring(0, posicion), tmp.substring((posicion + 1), tmp.length()), user, fecha, tiempo);
                        } else {
                            // Overwrites the status, discarding any invalid-key notes appended so
                            // far; later invalid keys are appended after this message.
                            tandem = " No se cargaron todos los giros, Error con Servidor Tandem:" + recibe;
                        }
                    } else {
                        tandem += "    giro no valida:" + giro;
                    }
                }
                stmt.close();
                stmt = null;
                conn.close();
                conn = null;
                alServidor.close();
                delServidor.close();
                socket.close();
            } catch (Exception e) {
                System.out.println("Multiva:Masivas: Error Carga Masiva Giros:" + e.getMessage());
                stmt.close();
                stmt = null;
                conn.close();
                conn = null;
                alServidor.close();
                delServidor.close();
                socket.close();
                // Returns the failing line's key, with the same no-comma behaviour as in
                // CargaMasivaComercios.
                tandem = tmp.substring(0, posicion);
            } finally {
                if (stmt != null) {
                    try {
                        stmt.close();
                        stmt = null;
                    } catch (SQLException sqlEx) {
                        throw sqlEx;
                    }
                }
                if (conn != null) {
                    try {
                        conn.close();
                        conn = null;
                    } catch (SQLException sqlEx) {
                        throw sqlEx;
                    }
                }
            }
        } catch (Exception ex) {
            System.out.println("Multiva:Masivas: Error Carga Masiva Todos los Giros:" + ex.getMessage());
            // Unlike the merchant methods, failures here are rethrown to the caller rather than
            // returned as the status.
            throw ex;
        }
        return tandem;
    }

    /**
     * Removes listed codes from the server and the database, using the tabla layout and stopping
     * rule of EliminaTodosComercios; unlike the load, keys are not length-checked.
     */
    public String EliminaTodosGiros(String grupo, String user, String[][] tabla) throws IOException, Exception {
        String tmp = "";
        String regla = GeneraReglaEliminarGiro(grupo, user);
        String trama = "";
        String tandem = "00";
        String recibe = "";
        String fecha = ObtenerFecha();
        String tiempo = ObtenerHora();
        try {

            Socket socket = new Socket();
            InetAddress addr = InetAddress.getByName(ObtenerHost());
            SocketAddress sockaddr = new InetSocketAddress(addr, Integer.parseInt(ObtenerPuerto()));
            socket.connect(sockaddr, Integer.parseInt(ObtenerTimeOut()));
            DataInputStream delServidor = new DataInputStream(socket.getInputStream());
            DataOutputStream alServidor = new DataOutputStream(socket.getOutputStream());
            javax.naming.InitialContext ctx = new javax.naming.InitialContext();
            javax.sql.DataSource ds = (javax.sql.DataSource) ctx.lookup("jdbc/MUL");
            Connection conn = ds.getConnection();
            Statement stmt = conn.createStatement();
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // the server response never carries a DOCTYPE; refusing it blocks external entities
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = null;
            try {

                socket.setSoTimeout(Integer.parseInt(ObtenerTimeOut()));

                for (int b = 0; b < tabla.length && tabla[b][0] != null; b++) {
                    tmp = tabla[b][1];
                    // GIRXXX matches the placeholder in GeneraReglaEliminarGiro.
                    trama = regla.replace("GIRXXX", escaparXML(tmp));
                    System.out.println("Multiva:Enviar Regla masiva tandem:" + trama);
                    alServidor.writeUTF(trama);
                    recibe = delServidor.readUTF();
                    System.out.println("Multiva:Respuesta Regla masiva tandem:" + recibe);
                    recibe = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + recibe;
                    document = builder.parse(new org.xml.sax.InputSource(new java.io.StringReader(recibe)));
                    NodeList nlist = document.getElementsByTagName("MESSAGE");
                    recibe = nlist.item(0).getAttributes().item(1).getNodeValue();
                    if (recibe.equals("00")) {
                        // The delete matches group and num_giro; the log row carries action Baja
                        // with column 2 as the description.
                        ejecutarActualizacion(conn, "delete from tbl_mul_giros where des_grupo=? and num_giro=?", grupo, tmp);
                        ejecutarActualizacion(conn, "insert into tbl_mul_loggiros  values(?,?,?,'Baja',?,?,?)", grupo, tmp, tabla[b][2], user, fecha, tiempo);
                    } else {
                        tandem = " No se eliminaron todos los giros, Error con Servidor Tandem:" + recibe;
                    }
                }
                stmt.close();
                stmt = null;
                conn.close();
                conn = null;
                alServidor.close();
                delServidor.close();
                socket.close();
            } catch (Exception e) {
                System.out.println("Multiva:Masivas: Error eliminar Giros:" + e.getLocalizedMessage());
                stmt.close();
                stmt = null;
                conn.close();
                conn = null;
                alServidor.close();
                delServidor.close();
                socket.close();
                // Returns the key of the row that failed, or an empty string if nothing was read
                // yet.
                tandem = tmp;
            } finally {
                if (stmt != null) {
                    try {
                        stmt.close();
                        stmt = null;
                    } catch (SQLException sqlEx) {
                        throw sqlEx;
                    }
                }
                if (conn != null) {
                    try {
                        conn.close();
                        conn = null;
                    } catch (SQLException sqlEx) {
                        throw sqlEx;
                    }
                }
            }
        } catch (Exception ex) {
            System.out.println("Multiva:Masivas: Error eliminar Todos los Giros:" + ex.getLocalizedMessage());
            // Rethrown to the caller, as in CargaMasivaGiros.
            throw ex;
        }
        return tandem;
    }

    /**
     * The add template for codes matches the merchant one except for the PGrp infix _HDGI_ and the
     * placeholder GIRXXX.
     */
    private String ReglaCargaMasivaGiro(String grupo, String user) throws Exception {
        String xmlString = "";
        try {
            String fiid = ObtenerFIID();
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = factory.newDocumentBuilder();

            Document doc = docBuilder.newDocument();
            Element heading = doc.createElement("Heading");
            Element message = doc.createElement("Message");
            message.setAttribute("type", "Rqst");
            message.setAttribute("Proc_cde", "Add");
            message.setAttribute("Date", ObtenerFechaXML());
            message.setAttribute("Time", ObtenerHoraXML());
            message.setAttribute("Seq_Num", "0001");
            Element userElement = doc.createElement("User");
            userElement.setAttribute("Id", "1");
            userElement.setAttribute("Term", user);
            message.appendChild(userElement);
            Element fiidElement = doc.createElement("FIID");
            fiidElement.setAttribute("Val", fiid);
            message.appendChild(fiidElement);
            Element app = doc.createElement("App");
            app.setAttribute("Val", "PGRP");
            message.appendChild(app);
            Element pgrp = doc.createElement("PGrp");
            // FIID F1 and group G2 give F1_HDGI_G2.
            pgrp.setAttribute("Val", fiid + "_HDGI_" + grupo);
            message.appendChild(pgrp);
            Element item = doc.createElement("Item");
            item.setAttribute("Val", "GIRXXX");
            message.appendChild(item);

            heading.appendChild(message);
            doc.appendChild(heading);

            TransformerFactory transfac = TransformerFactory.newInstance();
            Transformer trans = transfac.newTransformer();
            // create string from xml tree
            StringWriter sw = new StringWriter();
            StreamResult result = new StreamResult(sw);

            DOMSource source = new DOMSource(doc);
            trans.transform(source, result);
            xmlString = sw.toString();

        } catch (Exception e) {
            System.out.println("Multiva:Masivas: ReglaCargaMasivaGiro:" + e.getLocalizedMessage());
            throw e;
        }
        return xmlString;
    }

    /**
     * The delete template for codes upper-cases the FIID attribute, as the merchant delete does,
     * while PGrp keeps it as read.
     */
    private String GeneraReglaEliminarGiro(String grupo, String user) throws Exception {
        String xmlString = "";
        try {

            String fiid = ObtenerFIID();
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = factory.newDocumentBuilder();
            Document doc = docBuilder.newDocument();
            Element heading = doc.createElement("Heading");
            Element message = doc.createElement("Message");
            message.setAttribute("type", "Rqst");
            message.setAttribute("Proc_cde", "Del");
            message.setAttribute("Date", ObtenerFechaXML());
            message.setAttribute("Time", ObtenerHoraXML());
            message.setAttribute("Seq_Num", "0001");
            Element userElement = doc.createElement("User");
            userElement.setAttribute("Id", "1");
            userElement.setAttribute("Term", user);
            message.appendChild(userElement);
            Element fiidElement = doc.createElement("FIID");
            fiidElement.setAttribute("Val", fiid.toUpperCase());
            message.appendChild(fiidElement);
            Element app = doc.createElement("App");
            app.setAttribute("Val", "PGRP");
            message.appendChild(app);
            Element pgrp = doc.createElement("PGrp");
            pgrp.setAttribute("Val", fiid + "_HDGI_" + grupo);
            message.appendChild(pgrp);
            Element item = doc.createElement("Item");
            item.setAttribute("Val", "GIRXXX");
            message.appendChild(item);

            heading.appendChild(message);
            doc.appendChild(heading);

            TransformerFactory transfac = TransformerFactory.newInstance();
            Transformer trans = transfac.newTransformer();

            // create string from xml tree
            StringWriter sw = new StringWriter();
            StreamResult result = new StreamResult(sw);
            DOMSource source = new DOMSource(doc);
            trans.transform(source, result);
            xmlString = sw.toString();

        } catch (Exception e) {
            System.out.println("Multiva:Masivas: GeneraReglaEliminarGiro:" + e.getLocalizedMessage());
            throw e;
        }
        return xmlString;
    }

    /**
     * Loads cards from key,description lines using only the database. Each card faces three checks
     * in order: not already present in any group, first six characters found as a bin, exactly 16
     * characters; the first failing check appends a note and skips the line. Example: for 1234,X,
     * with bin 1234 on file, the length check fails and appends    Tarjeta no valida:1234.
     */
    public String CargaMasivaTarjeta(String grupo, String user, BufferedReader br) throws IOException, Exception {

        String tmp = "";
        String tandem = "00";
        int posicion = 0;
        String fecha = ObtenerFecha();
        String tiempo = ObtenerHora();

        try {

            javax.naming.InitialContext ctx = new javax.naming.InitialContext();
            javax.sql.DataSource ds = (javax.sql.DataSource) ctx.lookup("jdbc/MUL");
            Connection conn = ds.getConnection();
            Statement stmt = conn.createStatement();
            try {

                // No socket is opened, so the only screening is the database checks below.
                while ((tmp = br.readLine()) != null) {

                    posicion = tmp.indexOf(",");

                    String tarjeta = tmp.substring(0, posicion);

                    // The lookup has no group filter, so a card held by another group also counts
                    // as already added.
                    if (existeRegistro(conn, "select num_tarjeta from tbl_mul_tarjetas where num_tarjeta=?", tarjeta)) {
                        tandem += "    Tarjeta ya agregada:" + tarjeta;
                    } else {
                        // Math.min keeps substring in range for cards shorter than six characters,
                        // which are then looked up whole.
                        if (existeRegistro(conn, "select num_bin from tbl_mul_catbines where num_bin=?", tarjeta.substring(0, Math.min(6, tarjeta.length())))) {
                            if (tarjeta.length() == 16) {
                                // Group, card and description go in the same order as in the other
                                // loads; the log action is Alta.
                                ejecutarActualizacion(conn, "insert into tbl_mul_tarjetas values(?,?,?)", grupo, tarjeta, tmp.substring((posicion + 1), tmp.length()));
                                ejecutarActualizacion(conn, "insert into tbl_mul_logtarjetas values(?,?,?,'Alta',?,?,?)", grupo, tarjeta, tmp.substring((posicion + 1), tmp.length()), user, fecha, tiempo);
                            } else {
                                tandem += "    Tarjeta no valida:" + tarjeta;
                            }
                        } else {
                            tandem += "    Tarjeta con Bin Incorrecto:" + tarjeta;
                        }
                    }
                }
                stmt.close();
                stmt = null;
                conn.close();
                conn = null;
            } catch (Exception e) {
                System.out.println("Multiva:Masivas: Error Carga Masiva Tarjetas:" + e.toString());
                // Appends rather than replaces, keeping the notes gathered so far. If the failing
                // line had no comma, this substring throws, the finally closes the handles, and
                // the outer catch rethrows.
                tandem += " Tarjeta on error:" + tmp.substring(0, posicion);
                stmt.close();
                stmt = null;
                conn.close();
                conn = null;
            } finally {
                if (stmt != null) {
                    try {
                        stmt.close();
                        stmt = null;
                    } catch (SQLException sqlEx) {
                        throw sqlEx;
                    }
                }
                if (conn != null) {
                    try {
                        conn.close();
                        conn = null;
                    } catch (SQLException sqlEx) {
                        throw sqlEx;
                    }
                }
            }
        } catch (Exception ex) {
            System.out.println("Multiva:Masivas: Error Carga Masiva Todas las Tarjetas:" + ex.toString());
            // Rethrown to the caller after logging.
            throw ex;
        }

        return tandem;

    }

    /**
     * Deletes listed cards from the database only, using the tabla layout and stopping rule of the
     * other delete methods. There is no existence check, so a card absent from the group still
     * gets a Baja log row.
     */
    public String EliminaTodosTarjetas(String grupo, String user, String[][] tabla) throws IOException, Exception {
        String tmp = "";
        String tandem = "00";
        String fecha = ObtenerFecha();
        String tiempo = ObtenerHora();

        try {
            javax.naming.InitialContext ctx = new javax.naming.InitialContext();
            javax.sql.DataSource ds = (javax.sql.DataSource) ctx.lookup("jdbc/MUL");
            Connection conn = ds.getConnection();
            Statement stmt = conn.createStatement();

            try {
                for (int b = 0; b < tabla.length && tabla[b][0] != null; b++) {
                    // A null key in column 1 throws here, leaving tmp at the previous row's key or
                    // the empty string.
                    tmp = tabla[b][1].toString();
                    // Each card is deleted and logged in turn; a failure partway through leaves
                    // earlier rows done.
                    ejecutarActualizacion(conn, "delete from tbl_mul_tarjetas where des_grupo=? and num_tarjeta=?", grupo, tmp);
                    ejecutarActualizacion(conn, "insert into tbl_mul_logtarjetas  values(?,?,?,'Baja',?,?,?)", grupo, tmp, tabla[b][2], user, fecha, tiempo);
                }
                stmt.close();
                stmt = null;
                conn.close();
                conn = null;
            } catch (Exception e) {
                System.out.println("Multiva:Masivas: Error eliminar Tarjetas:" + e.getLocalizedMessage());
                stmt.close();
                stmt = null;
                conn.close();
                conn = null;
                // Returns the last key read, which is the failing one unless reading the key
                // itself failed.
                tandem = tmp;
            } finally {
                if (stmt != null) {
                    try {
                        stmt.close();
                        stmt = null;
                    } catch (SQLException sqlEx) {
                        throw sqlEx;
                    }
                }
                if (conn != null) {
                    try {
                        conn.close();
                        conn = null;
                    } catch (SQLException sqlEx) {
                        throw sqlEx;
                    }
                }
            }
        } catch (Exception ex) {
            System.out.println("Multiva:Masivas: Error eliminar Todas las Tarjetas:" + ex.getLocalizedMessage());
            throw ex;
        }
        return tandem;
    }

    // Runs a parameterized statement; null values are stored as the text "null", as plain concatenation would
    private int ejecutarActualizacion(Connection conn, String sql, String... valores) throws SQLException {
        // Values bind to placeholders 1 to n in order, so their count must equal the placeholders
        // in sql. The statement is closed in finally even when execution fails. Every caller here
        // ignores the returned row count.
        PreparedStatement ps = conn.prepareStatement(sql);
        try {
            for (int i = 0; i < valores.length; i++) {
                // setString binds each value as text, so values reach the database as data and
                // never alter the statement.
                ps.setString(i + 1, String.valueOf(valores[i]));
            }
            return ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    // True when the parameterized query returns at least one row
    private boolean existeRegistro(Connection conn, String sql, String valor) throws SQLException {
        // Only the first row is fetched; the nested finally blocks close the result set, then the
        // statement, even if the first close fails.
        PreparedStatement ps = conn.prepareStatement(sql);
        try {
            ps.setString(1, valor);
            ResultSet rs = ps.executeQuery();
            try {
                return rs.next();
            } finally {
                rs.close();
            }
        } finally {
            ps.close();
        }
    }

    // The value as it may stand inside a double-quoted attribute of the request
    private String escaparXML(String valor) {
        // & is replaced first so the entities added by later replacements are not escaped again:
        // A&B<C becomes A&amp;B&lt;C. Single quotes are left as they are, which a double-quoted
        // attribute allows; a null value throws NullPointerException.
        return valor.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Six digits: two-digit year, month and day in the JVM's default time zone; a new formatter
     * per call means none is shared between threads.
     */
    private String ObtenerFechaXML() {
        Date todayXML = new Date();
        DateFormat formatterXML = new SimpleDateFormat("yyMMdd");
        return formatterXML.format(todayXML);
    }

    /**
     * HHmmss on the 24-hour clock, in the default time zone.
     */
    private String ObtenerHoraXML() {
        Date todayXML = new Date();
        DateFormat formatterXML = new SimpleDateFormat("HHmmss");
        return formatterXML.format(todayXML);
    }

    /**
     * Loads the whole properties file from the classpath on every call and returns the fiid key,
     * or null if the key is absent. A missing file gives a null stream, so Properties.load throws
     * NullPointerException, which is logged and rethrown.
     */
    private String ObtenerFIID() throws Exception {
        Properties properties = new Properties();
        String fiid = "";
        try {
            InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream("Tandem/config.properties");
            properties.load(inputStream);
            inputStream.close();
            fiid = properties.getProperty("fiid");
        } catch (Exception ex) {
            System.out.println("Multiva:Masivas: ObtenerFIID:" + ex.getLocalizedMessage());
            throw ex;
        }
        return fiid;
    }

    /**
     * Returns the port property as text; callers parse it with Integer.parseInt, so a missing key
     * surfaces there as NumberFormatException.
     */
    private String ObtenerPuerto() throws Exception {
        Properties properties = new Properties();
        String valor = "";
        try {
            InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream("Tandem/config.properties");
            properties.load(inputStream);
            inputStream.close();
            valor = properties.getProperty("port");
        } catch (Exception ex) {
            System.out.println("Multiva:Masivas: ObtenerPuerto:" + ex.getLocalizedMessage());
            throw ex;
        }
        return valor;
    }

    /**
     * Returns the host property, which callers resolve with InetAddress.getByName, accepting a
     * name or a literal address.
     */
    private String ObtenerHost() throws Exception {
        Properties properties = new Properties();
        String valor = "";
        try {
            InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream("Tandem/config.properties");
            properties.load(inputStream);
            inputStream.close();
            valor = properties.getProperty("host");
        } catch (Exception ex) {
            System.out.println("Multiva:Masivas: ObtenerHost:" + ex.getLocalizedMessage());
            throw ex;
        }
        return valor;
    }

    /**
     * Returns the timeout property; callers use it in milliseconds for both the connect and each
     * reply read.
     */
    private String ObtenerTimeOut() throws Exception {
        Properties properties = new Properties();
        String valor = "";
        try {
            InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream("Tandem/config.properties");
            properties.load(inputStream);
            inputStream.close();
            valor = properties.getProperty("timeout");
        } catch (Exception ex) {
            System.out.println("Multiva:Masivas: ObtenerTimeOut:" + ex.getLocalizedMessage());
            throw ex;
        }
        return valor;
    }

    /**
     * The date written to log rows, as yyyy/MM/dd in the default time zone.
     */
    private String ObtenerFecha() {
        Date today = new Date();
        DateFormat formatterFEC = new SimpleDateFormat("yyyy/MM/dd");
        return formatterFEC.format(today);
    }

    /**
     * The time written to log rows, as HH:mm:ss on the 24-hour clock.
     */
    private String ObtenerHora() {
        Date today = new Date();
        DateFormat formatterTIE = new SimpleDateFormat("HH:mm:ss");
        return formatterTIE.format(today);
    }
}
