/*
 * Request body for a batch: one NIK and passphrase applied to every listed certificate. The
 * signing service reads only each entry's filename and reloads the row itself.
 */
package com.example.demomoocpppk_courses.payloads.requests;

import com.example.demomoocpppk_courses.models.Certificate;

import java.util.List;

public class AsyncSigningRequest {

    private String nik;

    private String passphrase;

    /**
     * Entries may carry just a filename, as in the batch test; other fields can stay null.
     */
    private List<Certificate> certificates;

    public String getNik() { return nik; }
    public void setNik(String nik) { this.nik = nik; }

    public String getPassphrase() { return passphrase; }
    public void setPassphrase(String passphrase) { this.passphrase = passphrase; }

    public List<Certificate> getCertificates() { return certificates; }
    public void setCertificates(List<Certificate> certificates) { this.certificates = certificates; }
}
