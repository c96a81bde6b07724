package com.belnoria.orcaposmobile.Models;

/**
 * One row of the DatabaseInformation table. Kept as a plain Java class because its callers use
 * both the setter form (DBHelper) and the property form (LoginActivity). The fields stay null
 * when the table is empty.
 */
public class DatabaseInformation {
    private Integer id;
    private String databaseName;
    private Integer databaseVersion;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    public Integer getDatabaseVersion() {
        return databaseVersion;
    }

    public void setDatabaseVersion(Integer databaseVersion) {
        this.databaseVersion = databaseVersion;
    }
}
