package com.zalrebex.zangi.core.model.sms;

import java.io.Serializable;

/** The settings of one conversation, handed between the conversation screens as a whole. */
public class ChatSettings implements Serializable {

    private static final long serialVersionUID = 1L;

    public ChatSettings() {
    }
}
