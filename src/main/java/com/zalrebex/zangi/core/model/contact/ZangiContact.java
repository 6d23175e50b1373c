package com.zalrebex.zangi.core.model.contact;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A phone contact as kept in the local store and on the server. extId is the id in the phone's
 * contacts provider, id the server's id; status 0 marks a contact to add and 1 one to update;
 * modifiedDate and version come from the provider and tell a changed contact.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ZangiContact {

    private Long id;
    private Long extId;
    private String firstName;
    private String lastName;
    private String name;
    private boolean zangi;
    private List<ZangiNumber> numbers = new ArrayList<ZangiNumber>();
    private long modifiedDate;
    private int version;
    private Integer status = 0;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getExtId() {
        return extId;
    }

    public void setExtId(Long extId) {
        this.extId = extId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isZangi() {
        return zangi;
    }

    public void setZangi(boolean zangi) {
        this.zangi = zangi;
    }

    public List<ZangiNumber> getNumbers() {
        return numbers;
    }

    public void setNumbers(List<ZangiNumber> numbers) {
        this.numbers = numbers;
    }

    public long getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(long modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    /** The first number, the one shown for a contact without a name. */
    @JsonIgnore
    public String getDisplayNumber() {
        return numbers == null || numbers.isEmpty() ? null : numbers.get(0).getNumber();
    }

    /** True when some number of the contact is not yet a favorite. */
    @JsonIgnore
    public boolean isAnyNotFavoriteNumber() {
        if (numbers != null) {
            for (ZangiNumber number : numbers) {
                if (!number.isFavorite()) {
                    return true;
                }
            }
        }
        return false;
    }
}
