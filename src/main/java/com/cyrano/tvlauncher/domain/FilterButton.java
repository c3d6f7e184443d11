/*
 * Serializable holder for one filter button: a display name plus three string fields, read and
 * written through camelCase getters and setters that map onto the snake_case fields.
 */
package com.cyrano.tvlauncher.domain;

import java.io.Serializable;

public class FilterButton implements Serializable {
    /**
     * A fixed serialVersionUID keeps stored instances readable while the field set stays
     * compatible.
     */
    private static final long serialVersionUID = 1L;
    private String name;
    private String type_id;
    private String type_en;
    private String filter_class;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTypeId() {
        return type_id;
    }

    public void setTypeId(String type_id) {
        this.type_id = type_id;
    }

    public String getTypeEn() {
        return type_en;
    }

    public void setTypeEn(String type_en) {
        this.type_en = type_en;
    }

    public String getFilterClass() {
        return filter_class;
    }

    public void setFilterClass(String filter_class) {
        this.filter_class = filter_class;
    }
}
