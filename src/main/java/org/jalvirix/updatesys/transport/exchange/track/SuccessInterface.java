package org.jalvirix.updatesys.transport.exchange.track;

/**
 * The parameter is named confirmed, but implementations store it as the success flag.
 */
public interface SuccessInterface {
    public void setSuccess(boolean confirmed);

    public boolean isSuccess();
}
