// Stand-in for the push SDK's command result: which command ran (the app checks "set-account",
// "unset-account" and "accept-time"), its result code (0 is success) and its arguments.
package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MiPushCommandMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    private String command;
    private long resultCode;
    private String reason;
    private String category;
    private List<String> commandArguments = new ArrayList<String>();

    public MiPushCommandMessage() {
    }

    public MiPushCommandMessage(String command, long resultCode, String category,
            List<String> commandArguments) {
        this.command = command;
        this.resultCode = resultCode;
        this.category = category;
        if (commandArguments != null) {
            this.commandArguments = new ArrayList<String>(commandArguments);
        }
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public long getResultCode() {
        return resultCode;
    }

    public void setResultCode(long resultCode) {
        this.resultCode = resultCode;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public List<String> getCommandArguments() {
        return Collections.unmodifiableList(commandArguments);
    }

    public void setCommandArguments(List<String> commandArguments) {
        this.commandArguments = commandArguments == null
                ? new ArrayList<String>() : new ArrayList<String>(commandArguments);
    }

    @Override
    public String toString() {
        return "MiPushCommandMessage{command=" + command + ", resultCode=" + resultCode
                + ", reason=" + reason + ", category=" + category + ", commandArguments="
                + commandArguments + "}";
    }
}
