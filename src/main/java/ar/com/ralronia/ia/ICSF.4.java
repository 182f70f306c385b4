/*
 * Sends a SOAP request to the provider as a hand-written HTTP/1.1 POST over a plain socket and
 * wraps the reply in a RespuestaCSF. Host, port, URL path and both timeouts come from config
 * properties. The reply is read line by line until the SOAP envelope closes, and then its escaped
 * angle brackets are decoded. Connection failures are recorded as Z0090 and other exceptions as
 * Z0007, with the response set to null.
 */
package ar.com.ralronia.ia;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

public class ICSF {

    /**
     * Returns a RespuestaCSF on every path, so failures reach the caller through setError and a
     * null response rather than as a thrown exception.
     */
    private RespuestaCSF enviarTrama(String soapRequest) {
        RespuestaCSF respuesta = new RespuestaCSF(this);
        BufferedWriter out;
        String linea, respuestaServidor = "";
        Boolean continuarLeyendo;

        try {
            // A missing or non-numeric port or timeout property makes parseInt throw here, and the
            // outer catch reports that as Z0007.
            logger.log("ISI", "Datos de Conexion. Socket: [" + config.getProperty("host") + ":" + Integer.parseInt(config.getProperty("port_csf")) + "]. TimeOutConexion: [" + Integer.parseInt(config.getProperty("timeOutConnetion")) + "]. TimeOutReadSocket: [" + Integer.parseInt(config.getProperty("timeOutRead")) + "]");

            Socket clientSocket = new Socket();
            logger.log("ISI", "Socket Creado");

            try {
                // Binding to null lets the system pick an ephemeral local port and a local
                // address.
                clientSocket.bind(null);
                logger.log("ISI", "Puerto Bindeado");
                logger.log("ISI", "Conectar a: [" + config.getProperty("host") + ":" + Integer.parseInt(config.getProperty("port_csf")) + "]. TimeOutConexion: [" + Integer.parseInt(config.getProperty("timeOutConnetion")) + "]. TimeOutReadSocket: [" + Integer.parseInt(config.getProperty("timeOutRead")) + "]");

                clientSocket.connect((new InetSocketAddress(config.getProperty("host"), Integer.parseInt(config.getProperty("port_csf")))), Integer.parseInt(config.getProperty("timeOutConnetion")));
                logger.log("ISI", "Enviando contra: [" + config.getProperty("host") + ":" + Integer.parseInt(config.getProperty("port_csf")) + "]");

                logger.log("IMI", "Seteo el timeOut: [" + Integer.parseInt(config.getProperty("timeOutRead")) + "] milisegundos");
                // Each blocking read below waits at most this many milliseconds. A timeout throws
                // and ends up as Z0007, carrying whatever was read so far.
                clientSocket.setSoTimeout(Integer.parseInt(config.getProperty("timeOutRead")));

            } catch (Exception e) {
                // Records Z0090 with the connect failure message, and execution then continues to
                // the sending steps.
                respuesta.setRespuesta(null);
                logger.log("ISI", "Z0090, Fallo conectando al proveedor: [" + e.getMessage() + "]");
                respuesta.setError("Z0090", "Fallo conectando al proveedor: [" + e.getMessage() + "]");
            }
            logger.log("ISI", "Comienzo el Envio los Datos");
            out = new BufferedWriter(new OutputStreamWriter(clientSocket.getOutputStream(), "UTF-8"));
            out.write("POST http://" + config.getProperty("host") + config.getProperty("url") + " HTTP/1.1\r\n");
            out.write("Content-Type: text/xml;charset=UTF-8\r\n");
            out.write("SOAPAction: \"\"\r\n");
            out.write("User-Agent: Jakarta Commons-HttpClient/3.1\r\n");
            out.write("Host: " + config.getProperty("host") + "\r\n");
            // the body is sent as UTF-8, so the length is counted in bytes
            out.write("Content-Length: " + soapRequest.getBytes("UTF-8").length + "\r\n");
            // Asks the server to close after replying, so the end of the stream also ends the read
            // loop.
            out.write("Connection: close\r\n");
            out.write("\r\n");
            out.write(soapRequest);//TRAMA
            out.flush();

            // Decodes the reply with the platform default charset.
            BufferedReader rd = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
            logger.log("ISI", "Esperando respuesta de CSF");

            // skip the HTTP status line
            rd.readLine();
            continuarLeyendo = true;
            while ((linea = rd.readLine()) != null && continuarLeyendo) {
                // Lines of five characters or fewer, such as the blank line after the headers, are
                // dropped. Longer header lines are kept, and all kept lines are joined without
                // separators.
                if (linea.length() > 5) {
                    respuestaServidor = respuestaServidor.concat(linea);
                }
                // Matching is case-insensitive over the whole accumulated text, so a closing tag
                // written as </SOAP:Envelope> also stops reading.
                if (respuestaServidor.toLowerCase().contains("</soap:envelope>")) {
                    continuarLeyendo = false;
                }
            }
            rd.close();
            //DECODIFICO LAS ETIQUETAS
            respuestaServidor = respuestaServidor.replaceAll("&lt;", "<");
            respuestaServidor = respuestaServidor.replaceAll("&gt;", ">");
            logger.log("ISI", "Resultado: " + respuestaServidor);

            logger.log("ISI", "Cierro BufferedWriter");
            out.close();

            logger.log("ISI", "Cierro BufferedReader");
            logger.log("ISI", "Cierro el Socket de CSF");
            clientSocket.close();
            logger.log("ISI", "LEIDO DEL BUFFER: [" + respuestaServidor + "]");
            respuesta.setRespuesta(respuestaServidor);
            return respuesta;
        } catch (Exception e) {
            respuesta.setRespuesta(null);
            logger.log("ISI", "Error en la rutina enviarTrama: [" + e.getMessage() + "]");
            logger.log("ISI", "Z0007, Error de conexion contra el proveedor: [" + e.getMessage() + "]");
            // The message includes the partial text read so far, which is empty if the failure
            // came before any reply.
            respuesta.setError("Z0007", "Error de conexion contra el proveedor: [" + e.getMessage() + "] [" + respuestaServidor + "]");
            return respuesta;
        }
    }
}
