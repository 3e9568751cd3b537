/*
 * Stand-in for the bank's Tandem server, which can't be had here. It keeps the positive groups in memory,
 * a set of items for each PGrp value, and answers each PGRP request that Cargas.Masivas writes with writeUTF
 * with one <MESSAGE Proc_cde=".." Resp_cde=".."/> written with writeUTF. Reply codes:
 *   00 done: Add put the item into its group, Del took it out
 *   05 Add of an item already in its group
 *   14 Del of an item that isn't in its group
 *   30 a request that isn't a PGRP Add or Del that it can read
 * It serves one connection after another, each until the client closes it.
 * Start: java stubs/Tandem/ServidorTandem.java 7070
 */
package Tandem;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class ServidorTandem extends Thread {

    private final ServerSocket servidor;
    private final Map<String, Set<String>> grupos = new HashMap<String, Set<String>>();

    public ServidorTandem(int puerto) throws IOException {
        servidor = new ServerSocket(puerto);
    }

    public static void main(String[] args) throws IOException {
        System.out.println("ServidorTandem: escuchando en el puerto " + args[0]);
        new ServidorTandem(Integer.parseInt(args[0])).run();
    }

    public void run() {
        while (!servidor.isClosed()) {
            try (Socket socket = servidor.accept()) {
                DataInputStream entrada = new DataInputStream(socket.getInputStream());
                DataOutputStream salida = new DataOutputStream(socket.getOutputStream());
                while (true) {
                    salida.writeUTF(responder(entrada.readUTF()));
                }
            } catch (IOException e) {
                // the client closed its connection, or cerrar() closed the server
            }
        }
    }

    public void cerrar() throws IOException {
        servidor.close();
    }

    private String responder(String solicitud) {
        String proceso = "Err";
        String grupo = "";
        String item = "";
        String codigo = "30";
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(solicitud)));
            String tipo = valor(doc, "Message", "Proc_cde");
            grupo = valor(doc, "PGrp", "Val");
            item = valor(doc, "Item", "Val");
            if (valor(doc, "App", "Val").equals("PGRP") && !grupo.isEmpty() && !item.isEmpty()) {
                Set<String> items = grupos.computeIfAbsent(grupo, g -> new HashSet<String>());
                if (tipo.equals("Add")) {
                    proceso = tipo;
                    codigo = items.add(item) ? "00" : "05";
                } else if (tipo.equals("Del")) {
                    proceso = tipo;
                    codigo = items.remove(item) ? "00" : "14";
                }
            }
        } catch (Exception e) {
            System.out.println("ServidorTandem: solicitud ilegible:" + e.getMessage());
        }
        System.out.println("ServidorTandem: " + proceso + " grupo=" + grupo + " item=" + item + " codigo=" + codigo);
        return "<MESSAGE Proc_cde=\"" + proceso + "\" Resp_cde=\"" + codigo + "\"/>";
    }

    // The attribute of the first element of that name, or "" when there is none
    private static String valor(Document doc, String elemento, String atributo) {
        Element e = (Element) doc.getElementsByTagName(elemento).item(0);
        return e == null ? "" : e.getAttribute(atributo);
    }
}
