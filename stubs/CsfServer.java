/*
 * Stand-in for the provider's SOAP service (stubs/, not part of the validator). It listens on a
 * local port and answers each HTTP POST that the validator writes: it takes in0 (user), in1
 * (password) and the CDATA payload of in2 from the operation element, and answers a SOAP envelope
 * whose <out> element carries, escaped with &lt; &gt;, the answer
 * <RespuestaCSF><EncabezadoMensaje><Codigo>C</Codigo><Mensaje>M</Mensaje></EncabezadoMensaje></RespuestaCSF>.
 * Codes: 0 the payload is well-formed XML (the message names its root element and counts its
 * elements), 1 wrong user or password, 2 a payload that is not well-formed XML (the message gives
 * the line and column of the fault).
 *
 * Usage: java stubs/CsfServer.java PORT USER PASSWORD
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXParseException;

public class CsfServer {

    public static void main(String[] args) throws Exception {
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
            System.out.println("CsfServer listening on " + server.getLocalSocketAddress());
            while (true) {
                try (Socket socket = server.accept()) {
                    answer(socket, args[1], args[2]);
                } catch (Exception e) {
                    System.err.println("CsfServer: " + e);
                }
            }
        }
    }

    static void answer(Socket socket, String user, String password) throws Exception {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        int length = 0;
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            if (line.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(line.substring(15).trim());
            }
        }
        byte[] body = new byte[length];
        in.readFully(body);

        Element operation = firstElement(parse(body).getElementsByTagNameNS("*", "Body").item(0));
        String code;
        String message;
        if (!user.equals(text(operation, "in0")) || !password.equals(text(operation, "in1"))) {
            code = "1";
            message = "Usuario o clave incorrectos";
        } else {
            try {
                Element root = parse(text(operation, "in2").getBytes(StandardCharsets.UTF_8)).getDocumentElement();
                code = "0";
                message = "Trama aceptada: [" + root.getTagName() + "] con " + (root.getElementsByTagName("*").getLength() + 1) + " elementos";
            } catch (SAXParseException e) {
                code = "2";
                message = "Trama mal formada: linea " + e.getLineNumber() + ", columna " + e.getColumnNumber();
            }
        }
        String result = "<RespuestaCSF><EncabezadoMensaje><Codigo>" + code + "</Codigo><Mensaje>" + message
                + "</Mensaje></EncabezadoMensaje></RespuestaCSF>";
        String reply = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<" + operation.getLocalName() + "Response xmlns=\"" + operation.getNamespaceURI() + "\"><out>"
                + result.replace("<", "&lt;").replace(">", "&gt;")
                + "</out></" + operation.getLocalName() + "Response></soap:Body></soap:Envelope>";
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/xml;charset=UTF-8\r\nContent-Length: " + bytes.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(bytes);
        out.flush();
        System.out.println("CsfServer: [" + text(operation, "in0") + "] codigo " + code + ": " + message);
    }

    static String readLine(DataInputStream in) throws Exception {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new java.io.EOFException("request ended inside its headers");
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    static Element firstElement(org.w3c.dom.Node parent) {
        org.w3c.dom.Node node = parent.getFirstChild();
        while (!(node instanceof Element)) {
            node = node.getNextSibling();
        }
        return (Element) node;
    }

    static String text(Element operation, String name) {
        return operation.getElementsByTagNameNS("*", name).item(0).getTextContent();
    }
}
