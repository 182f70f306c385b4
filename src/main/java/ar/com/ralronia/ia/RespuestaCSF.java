/*
 * A plain holder for one answer of the provider: the reply text, null when no reply was read, and
 * the error code and message of a failed send. The constructor ignores its session argument.
 */
package ar.com.ralronia.ia;

/**
 * A holder for the provider's reply to one request.
 */
public final class RespuestaCSF {

    /**
     * The decoded reply of the provider; null when none was read.
     */
    private String respuesta;

    /**
     * The error code of a failed send, such as Z0090; null when none.
     */
    private String codigoError;

    /**
     * The error message of a failed send; null when none.
     */
    private String mensajeError;

    /**
     * Constructor of an empty answer.
     * @param session the owning session (not used)
     */
    public RespuestaCSF(final ICSF session) {
    }

    public final String getRespuesta() {
        return this.respuesta;
    }

    public final void setRespuesta(final String value) {
        this.respuesta = value;
    }

    public final String getCodigoError() {
        return this.codigoError;
    }

    public final String getMensajeError() {
        return this.mensajeError;
    }

    /**
     * Set the error of a failed send.
     * @param code the error code
     * @param message the error message
     */
    public final void setError(final String code, final String message) {
        this.codigoError = code;
        this.mensajeError = message;
    }
}
