/*
 * Wraps a service reply as a status, a typed body and a message, with isOk reporting whether the
 * status is SUCCESS.
 */
package com.zalrebex.zangi.core.model.http;

public class ServiceResult<T> {
    private ServiceResultEnum status;
    private T body;
    private String message;

    public T getBody() {
        return this.body;
    }

    public String getMessage() {
        return this.message;
    }

    /**
     * The status must be set first: with a null status this throws NullPointerException instead of
     * returning false.
     */
    public boolean isOk() {
        return this.status.equals(ServiceResultEnum.SUCCESS);
    }

    public void setBody(T body) {
        this.body = body;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setStatus(ServiceResultEnum status) {
        this.status = status;
    }

    public ServiceResultEnum getStatus() {
        return this.status;
    }
}
