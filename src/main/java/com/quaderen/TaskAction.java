/*
 * Kinds of task action: download, shutdown, file-exists check, package parsing.
 */
package com.quaderen;

public enum TaskAction {
    DOWNLOAD, SHUTDOWN, FILEEXISTS, PARSEPACKAGE
    }
