/*
 * Pulls the text between an XML tag's opening and closing markers by plain string search, logging
 * a missing tag through the shared static logger when settings allow. It also hands log rotation
 * to a background daemon thread placed in this instance's thread group.
 */
package ar.com.ralronia.ia;
import java.io.File;

public class ICSF {

	/**
	 * Every rotation thread started by rotateLogs is created in this group.
	 */
	ThreadGroup sendXmlGroup = new ThreadGroup("Group sendXml");
	
    /**
     * Encuentra un tag dentro de un xml y regresa el valor que tiene dentro.
     * Ejemplo: extractTagValue(xml, "tag_numero_2", false) regresara "123" para
     * el siguiente xml: <xml><tag3><tag_numero_2>123</tag_numero_2></tag3></xml>
     * @param xml El xml donde se buscara el tag
     * @param tagName Nombre del tag. Es muy importante respetar las mayusculas y minusculas del tag.
     * @param logFlag Indica si mostrara o no los mensajes de error por no encontrar el tag
     * @return El valor del tag encontrado
     */
    private static String extractTagValue(String xml, String tagName, Boolean logFlag) {
    	
    	// Retorno
    	String result = "";
    	
    	// Forma el openTag
    	String openTag = "<" + tagName;
    	
    	// Forma el closeTag
    	String closeTag = "</" + openTag.substring(1, openTag.length()) + ">";
    	
    	// Busca el openTag
    	Integer firstIx = xml.indexOf(openTag);
    	
    	// Si no se encontro el openTag
    	if(firstIx < 0) {
    		
    		// A missing tag is logged only when settings are enabled and the caller passed logFlag
    		// true.
    		if(ICSF.settings.isEnabled() && logFlag) {
    			ICSF.logger.log("IGE", "No se encontro el tag: [" + openTag + "]");
    		}
    		result = "";
    	} else {
              
	    	// Obtiene la porcion de texto en donde aparece el openTag
	    	String subString = xml.substring(firstIx);         

		    // Busca <fin de tag ">" y </cierre de tag...        
		    Integer finTag = subString.indexOf(">");
		    Integer finArroba = subString.indexOf(closeTag);
		    
		    // The whole test reduces to both '>' and the closing tag being found; otherwise result
		    // stays empty.
		    if ((finTag >= 0 || finArroba >= 0) && !(finTag < 0 && finArroba >= 0) && !(finTag >= 0 && finArroba < 0)) {
		        // Takes the text after the first '>' up to the closing tag, e.g. "<a x='1'>v</a>"
		        // gives '>' at 8 and "</a>" at 10, so "v".
		        result = subString.substring(finTag + 1, finArroba);
		    }
    	}
    	
    	// Valida nulos
    	if(result == null) {
    		
    		// Limpia el resultado
    		result = "";
    		    		
    		// Loguea que no encontro el tag
    		if(logFlag) {
    			ICSF.logger.log("IGI", "El tag: [" + openTag + "] no existe o tiene un valor vacio o nulo");
    		}
    	} else if(ICSF.settings.isEnabled()) {
    		// Solo evalua el flag, sin loguear nada
    		logFlag.booleanValue();
    	}

    	return result;
    }
    
    private void rotateLogs(String channelParam, File[] logFilesToRotateParam) {

        // The task gets this instance, the channel and the files to rotate, and the method returns
        // without waiting.
        Thread thread = new Thread(this.sendXmlGroup, new LogRotateTask(this, channelParam, logFilesToRotateParam));     
        // As a daemon, an unfinished rotation does not keep the JVM running at exit.
        thread.setDaemon(true);
        thread.start();
    }
}
