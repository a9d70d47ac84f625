/*
 * Plain holder for an extra topic: its class and class name, its menu, icon and title resource
 * ids, and an int kind for which two constants are defined.
 */
package it.lannorio.models;

public class ExtraTopic {

    public static final int TOPIC_KIND_NEWS = 1;
    public static final int TOPIC_KIND_NOT_NEWS = 2;
    public Class topicClass;
    public int menuId;
    public int iconId;
    public int titleId;
    public int topicKind;
    public String topicClassName;
}
