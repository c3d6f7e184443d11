/*
 * Mutable holder of public fields whose strings all start empty and whose numbers and flag start
 * at zero or false, so no field begins as null.
 */
package app.model;

public final class RecordInfo implements Cloneable {
    public String label = "";
    public String iconUrl = "";
    public String summary = "";
    public String author = "";
    public String category = "";
    public String tag = "";
    public String subtitle = "";
    public String detailUrl = "";
    public String description = "";
    public int count = 0;
    public String token = "";
    public long createdAt = 0;
    public int version = 0;
    public boolean enabled = false;
    public String name = "";
    public String path = "";
    public String mimeType = "";
    public long size = 0;
    public int rank = 0;
}
