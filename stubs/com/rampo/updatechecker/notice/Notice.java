// Stands in for UpdateChecker's Notice: how a found update would be announced.
package com.rampo.updatechecker.notice;

public enum Notice {
    NOTIFICATION, DIALOG
}
