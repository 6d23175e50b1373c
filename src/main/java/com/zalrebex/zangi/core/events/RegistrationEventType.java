package com.zalrebex.zangi.core.events;

/** The state of the login to the chat and call server. */
public enum RegistrationEventType {
    REGISTRATION_INPROGRESS,
    REGISTRATION_OK,
    REGISTRATION_NOK,
    UNREGISTRATION_INPROGRESS,
    CONNECTION_NOK
}
