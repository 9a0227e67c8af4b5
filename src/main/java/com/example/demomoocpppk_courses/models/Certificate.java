/*
 * JPA entity for the certificate table, one row per certificate whose PDF the signing service
 * finds under the storage path as filename plus .pdf. isActive holds the numeric signing status
 * that signing moves from 4 to 3 and from 3 to 5. isDeleted marks rows the tests expect listings
 * and counts to leave out, and createdAt is set by Hibernate when the row is inserted.
 */
package com.example.demomoocpppk_courses.models;

import java.time.LocalDateTime;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.CreationTimestamp;

@Entity
@Table(name = "certificate")
public class Certificate {

    /**
     * The database assigns the id on insert, so it is readable from the entity returned by save.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    private String filename;

    private String nama;

    private String nip;

    /**
     * Integer, not int, so a row may have no status; the signing service then treats it as not
     * waiting for a signature.
     */
    private Integer isActive;

    private Boolean isDeleted;

    @CreationTimestamp
    private LocalDateTime createdAt;

    public Integer getId() { return id; }
    public void setId(Integer id) { this.id = id; }

    public String getFilename() { return filename; }
    public void setFilename(String filename) { this.filename = filename; }

    public String getNama() { return nama; }
    public void setNama(String nama) { this.nama = nama; }

    public String getNip() { return nip; }
    public void setNip(String nip) { this.nip = nip; }

    public Integer getIsActive() { return isActive; }
    public void setIsActive(Integer isActive) { this.isActive = isActive; }

    public Boolean getIsDeleted() { return isDeleted; }
    public void setIsDeleted(Boolean isDeleted) { this.isDeleted = isDeleted; }

    public LocalDateTime getCreatedAt() { return createdAt; }
    public void setCreatedAt(LocalDateTime createdAt) { this.createdAt = createdAt; }
}
