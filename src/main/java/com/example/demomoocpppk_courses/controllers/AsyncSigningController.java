/*
 * Exposes HTTP endpoints that start background signing of certificates and report on its progress.
 * The status-based handlers check nik and passphrase, load certificates from CertificateRepository
 * by status (always passing false as the second argument), hand the list to
 * AsyncSigningService.processMultipleCertificatesAsync and reply at once with a summary map. The
 * batch and single handlers take certificates from the request body instead of the repository. The
 * progress handlers only forward to SigningProgressService. Failures inside a handler's try block
 * become a 500 response instead of propagating.
 */
package com.example.demomoocpppk_courses.controllers;

import com.example.demomoocpppk_courses.models.Certificate;
import com.example.demomoocpppk_courses.payloads.requests.AsyncSigningRequest;
import com.example.demomoocpppk_courses.repositories.CertificateRepository;
import com.example.demomoocpppk_courses.services.signer.AsyncSigningService;
import com.example.demomoocpppk_courses.services.signer.SigningProgressService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/OAugBgiqr")
public class AsyncSigningController {

    @Autowired
    private AsyncSigningService asyncSigningService;

    @Autowired
    private SigningProgressService signingProgressService;

    /**
     * The only source of certificate lists for the status-based handlers; the batch and single
     * handlers never read it.
     */
    @Autowired
    private CertificateRepository certificateRepository;

    /**
     * Spring rejects a request that lacks any of these parameters, since each is required by
     * default. The checks below catch values that are present but blank, such as nik given as
     * spaces.
     */
    @PostMapping("/auto-sign-from-database")
    public ResponseEntity<Map<String, Object>> autoSignFromDatabase(
        @RequestParam Integer status,
        @RequestParam String nik,
        @RequestParam String passphrase
    ) {
        // A HashMap, so the key order in the JSON output is not fixed.
        Map<String, Object> response = new HashMap<>();
        
        if (nik == null || nik.trim().isEmpty()) {
            response.put("success", false);
            response.put("message", "NIK is required");
            return ResponseEntity.badRequest().body(response);
        }

        if (passphrase == null || passphrase.trim().isEmpty()) {
            response.put("success", false);
            response.put("message", "Passphrase is required");
            return ResponseEntity.badRequest().body(response);
        }

        try {
            // The same query is used by every status-based endpoint; a change to its second
            // argument changes which certificates all of them sign.
            List<Certificate> certificates = certificateRepository.findAllByIsActive(status, false);
            
            // An empty result is reported with HTTP 200 and success false, not as an error status,
            // so callers must read the success flag.
            if (certificates == null || certificates.isEmpty()) {
                response.put("success", false);
                response.put("message", "No certificates found with status: " + status);
                response.put("certificatesCount", 0);
                return ResponseEntity.ok(response);
            }

            response.put("success", true);
            response.put("message", "Auto signing process started");
            response.put("certificatesCount", certificates.size());
            response.put("status", status);
            response.put("nik", nik);
            // Epoch milliseconds taken before the service is called, so it marks when the request
            // was accepted, not when any signing began.
            response.put("startTime", System.currentTimeMillis());

            // If this call throws, the catch block reuses the same map: success and message are
            // overwritten, but certificatesCount, status, nik and startTime stay in the 500 body.
            asyncSigningService.processMultipleCertificatesAsync(certificates, nik, passphrase);

            return ResponseEntity.ok(response);

        } catch (Exception e) {
            response.put("success", false);
            response.put("message", "Failed to start auto signing process: " + e.getMessage());
            response.put("error", e.toString());
            return ResponseEntity.internalServerError().body(response);
        }
    }

    /**
     * Delegates entirely, so this route gives the same validation, status codes and body as
     * auto-sign-from-database.
     */
    @PostMapping("/auto-sign")
    public ResponseEntity<Map<String, Object>> autoSign(
        @RequestParam Integer status,
        @RequestParam String nik,
        @RequestParam String passphrase
    ) {
        return autoSignFromDatabase(status, nik, passphrase);
    }

    /**
     * Differs from auto-sign-from-database in three ways: it has an explicit null check on status,
     * it answers 202 Accepted instead of 200, and it lists the filenames it will sign.
     */
    @PostMapping("/sign-certificates-by-status")
    public ResponseEntity<Map<String, Object>> signCertificatesByStatus(
        @RequestParam Integer status,
        @RequestParam String nik,
        @RequestParam String passphrase
    ) {
        Map<String, Object> response = new HashMap<>();
        
        if (status == null) {
            response.put("success", false);
            response.put("message", "Status is required");
            return ResponseEntity.badRequest().body(response);
        }

        if (nik == null || nik.trim().isEmpty()) {
            response.put("success", false);
            response.put("message", "NIK is required");
            return ResponseEntity.badRequest().body(response);
        }

        if (passphrase == null || passphrase.trim().isEmpty()) {
            response.put("success", false);
            response.put("message", "Passphrase is required");
            return ResponseEntity.badRequest().body(response);
        }

        try {
            List<Certificate> certificates = certificateRepository.findAllByIsActive(status, false);
            
            // Unlike the auto-sign path, the empty-result body also echoes the status that was
            // searched.
            if (certificates == null || certificates.isEmpty()) {
                response.put("success", false);
                response.put("message", "No certificates found with status: " + status);
                response.put("certificatesCount", 0);
                response.put("status", status);
                return ResponseEntity.ok(response);
            }

            response.put("success", true);
            response.put("message", String.format("Starting to sign %d certificate(s) with status %d", 
                certificates.size(), status));
            response.put("certificatesCount", certificates.size());
            response.put("status", status);
            response.put("startTime", System.currentTimeMillis());
            // Filenames keep the repository's order and are collected into a plain Object array; a
            // certificate with a null filename adds a null entry.
            response.put("certificateList", certificates.stream()
                .map(Certificate::getFilename)
                .toArray());

            asyncSigningService.processMultipleCertificatesAsync(certificates, nik, passphrase);

            return ResponseEntity.accepted().body(response);

        } catch (Exception e) {
            response.put("success", false);
            response.put("message", "Failed to start signing process: " + e.getMessage());
            response.put("error", e.toString());
            return ResponseEntity.internalServerError().body(response);
        }
    }

    /**
     * When status is omitted it defaults to 3, which the status-info endpoint describes as waiting
     * for the second signature. Nothing is signed here.
     */
    @GetMapping("/available-certificates")
    public ResponseEntity<Map<String, Object>> getAvailableCertificates(
        @RequestParam(required = false, defaultValue = "3") Integer status
    ) {
        Map<String, Object> response = new HashMap<>();
        
        try {
            List<Certificate> certificates = certificateRepository.findAllByIsActive(status, false);
            
            response.put("success", true);
            response.put("status", status);
            response.put("certificatesCount", certificates != null ? certificates.size() : 0);
            // Whole Certificate entities are serialized, not only filenames; a null list from the
            // repository becomes an empty array.
            response.put("certificates", certificates != null ? certificates : new ArrayList<>());
            
            return ResponseEntity.ok(response);
            
        } catch (Exception e) {
            response.put("success", false);
            response.put("message", "Failed to get available certificates: " + e.getMessage());
            response.put("error", e.toString());
            return ResponseEntity.internalServerError().body(response);
        }
    }

    @GetMapping("/certificate-status-info")
    public ResponseEntity<Map<String, Object>> getCertificateStatusInfo() {
        Map<String, Object> response = new HashMap<>();
        
        // Double-brace initialization creates an anonymous LinkedHashMap subclass, so the codes
        // appear in insertion order 3, 4, 5. The text is fixed and is not read from the
        // repository.
        response.put("statusCodes", new LinkedHashMap<Integer, String>() {{
            put(3, "Menunggu tanda tangan kedua (esign_kedua)");
            put(4, "Menunggu tanda tangan pertama (esign_pertama)");
            put(5, "Sudah ditandatangani");
        }});
        
        // Lists five routes in the order they are put; the remaining handlers of this controller
        // are not included.
        response.put("endpoints", new LinkedHashMap<String, String>() {{
            put("auto-sign", "POST - Otomatis menandatangani semua sertifikat dengan status tertentu");
            put("sign-certificates-by-status", "POST - Menandatangani sertifikat dengan status spesifik");
            put("available-certificates", "GET - Melihat daftar sertifikat yang tersedia");
            put("batch-sign", "POST - Menandatangani kumpulan sertifikat dari request body");
            put("single-sign", "POST - Menandatangani sertifikat tunggal");
        }});
        
        return ResponseEntity.ok(response);
    }

    /**
     * Status defaults to 3 and limit to 10. Limit caps how many of the matching certificates are
     * handed to the service.
     */
    @PostMapping("/loop-and-sign")
    public ResponseEntity<Map<String, Object>> loopAndSign(
        @RequestParam(required = false, defaultValue = "3") Integer status,
        @RequestParam String nik,
        @RequestParam String passphrase,
        @RequestParam(required = false, defaultValue = "10") Integer limit
    ) {
        Map<String, Object> response = new HashMap<>();
        
        if (nik == null || nik.trim().isEmpty()) {
            response.put("success", false);
            response.put("message", "NIK is required");
            return ResponseEntity.badRequest().body(response);
        }

        if (passphrase == null || passphrase.trim().isEmpty()) {
            response.put("success", false);
            response.put("message", "Passphrase is required");
            return ResponseEntity.badRequest().body(response);
        }

        // Zero and negative limits are rejected before any database call is made.
        if (limit <= 0) {
            response.put("success", false);
            response.put("message", "Limit harus lebih dari 0");
            return ResponseEntity.badRequest().body(response);
        }

        try {
            List<Certificate> allCertificates = certificateRepository.findAllByIsActive(status, false);
            
            if (allCertificates == null || allCertificates.isEmpty()) {
                response.put("success", false);
                response.put("message", "No certificates found with status: " + status);
                response.put("certificatesCount", 0);
                return ResponseEntity.ok(response);
            }

            // Keeps the first limit entries in the repository's order. For example, 25 matches
            // with limit 10 give certificatesCount 10 and totalAvailable 25; 4 matches with limit
            // 10 give 4 and 4.
            List<Certificate> certificatesToProcess = allCertificates.stream()
                .limit(limit)
                .collect(Collectors.toList());

            response.put("success", true);
            response.put("message", String.format("Starting to loop and sign %d certificate(s)", 
                certificatesToProcess.size()));
            response.put("certificatesCount", certificatesToProcess.size());
            response.put("totalAvailable", allCertificates.size());
            response.put("status", status);
            response.put("limit", limit);
            response.put("startTime", System.currentTimeMillis());

            asyncSigningService.processMultipleCertificatesAsync(certificatesToProcess, nik, passphrase);

            // Like sign-certificates-by-status, it answers 202 Accepted, and the body includes the
            // limit that was applied.
            return ResponseEntity.accepted().body(response);

        } catch (Exception e) {
            response.put("success", false);
            response.put("message", "Failed to start loop and sign process: " + e.getMessage());
            response.put("error", e.toString());
            return ResponseEntity.internalServerError().body(response);
        }
    }

    /**
     * Takes the certificates, nik and passphrase from the JSON body, and answers with plain text
     * instead of a map.
     */
    @PostMapping("/batch-sign")
    public ResponseEntity<String> batchSignCertificates(@RequestBody AsyncSigningRequest request) {
        // The list is checked first, so a request with an empty list and a blank nik reports only
        // the list error.
        if (request.getCertificates() == null || request.getCertificates().isEmpty()) {
            return ResponseEntity.badRequest().body("Certificate list cannot be empty");
        }

        if (request.getNik() == null || request.getNik().trim().isEmpty()) {
            return ResponseEntity.badRequest().body("NIK is required");
        }

        if (request.getPassphrase() == null || request.getPassphrase().trim().isEmpty()) {
            return ResponseEntity.badRequest().body("Passphrase is required");
        }

        try {
            // The certificates are passed as received; they are not looked up in or matched
            // against the repository, and their fields are not checked here.
            asyncSigningService.processMultipleCertificatesAsync(
                request.getCertificates(), 
                request.getNik(), 
                request.getPassphrase()
            );

            // Answers 200, not 202. The count comes from the request list, not from how many
            // certificates end up signed.
            return ResponseEntity.ok(String.format(
                "Batch signing process started for %d certificates. The process will run asynchronously. " +
                "Check individual certificate status for progress.", 
                request.getCertificates().size()
            ));

        } catch (Exception e) {
            return ResponseEntity.internalServerError()
                .body("Failed to start batch signing process: " + e.getMessage());
        }
    }

    /**
     * The certificate comes from the body while nik and passphrase come from query parameters.
     */
    @PostMapping("/single-sign")
    public ResponseEntity<String> signSingleCertificate(
            @RequestBody Certificate certificate,
            @RequestParam String nik,
            @RequestParam String passphrase) {

        // Only a non-null filename is required; other fields of the certificate are passed to the
        // service as received.
        if (certificate == null || certificate.getFilename() == null) {
            return ResponseEntity.badRequest().body("Certificate with valid filename is required");
        }

        if (nik == null || nik.trim().isEmpty()) {
            return ResponseEntity.badRequest().body("NIK is required");
        }

        if (passphrase == null || passphrase.trim().isEmpty()) {
            return ResponseEntity.badRequest().body("Passphrase is required");
        }

        try {
            // Uses the single-certificate method of the service, not the batch method used by
            // every other signing route here.
            asyncSigningService.signSingleCertificateAsync(certificate, nik, passphrase);

            return ResponseEntity.ok(String.format(
                "Signing process started for certificate: %s. The process will run asynchronously. " +
                "Check certificate status for progress.", 
                certificate.getFilename()
            ));

        } catch (Exception e) {
            return ResponseEntity.internalServerError()
                .body("Failed to start signing process: " + e.getMessage());
        }
    }

    /**
     * Builds a fixed sample of the batch-sign body from constant literals. It reads no data and
     * starts no signing.
     */
    @PostMapping("/example-payload")
    public ResponseEntity<AsyncSigningRequest> getExamplePayload() {
        AsyncSigningRequest example = new AsyncSigningRequest();
        example.setNik("1234567890123456");
        example.setPassphrase("password123");
        
        Certificate cert1 = new Certificate();
        cert1.setFilename("certificate_001");
        cert1.setNama("John Doe");
        cert1.setNip("198001012005011001");
        
        Certificate cert2 = new Certificate();
        cert2.setFilename("certificate_002");
        cert2.setNama("Jane Smith");
        cert2.setNip("198502022006022002");
        
        // Arrays.asList gives a fixed-size list, which is enough here because it is only
        // serialized.
        example.setCertificates(Arrays.asList(cert1, cert2));
        
        return ResponseEntity.ok(example);
    }

    /**
     * Spring binds filenames from repeated parameters or from one comma-separated value. The
     * service's map is returned unchanged.
     */
    @GetMapping("/progress")
    public ResponseEntity<Map<String, Object>> getSigningProgress(@RequestParam List<String> filenames) {
        try {
            Map<String, Object> progress = signingProgressService.getSigningProgress(filenames);
            return ResponseEntity.ok(progress);
        } catch (Exception e) {
            // On failure the body holds only an error key, with no success flag like the other map
            // responses.
            Map<String, Object> errorMap = new HashMap<>();
            errorMap.put("error", "Failed to get progress: " + e.getMessage());
            return ResponseEntity.internalServerError().body(errorMap);
        }
    }

    /**
     * Takes no parameters; the whole result comes from SigningProgressService.getAllSigningStatus.
     */
    @GetMapping("/status/all")
    public ResponseEntity<Map<String, Object>> getAllSigningStatus() {
        try {
            Map<String, Object> status = signingProgressService.getAllSigningStatus();
            return ResponseEntity.ok(status);
        } catch (Exception e) {
            Map<String, Object> errorMap = new HashMap<>();
            errorMap.put("error", "Failed to get status: " + e.getMessage());
            return ResponseEntity.internalServerError().body(errorMap);
        }
    }


    /**
     * Returns the raw request body unchanged as text/plain.
     */
    @PostMapping(value = "/path-post-method-name", produces = MediaType.TEXT_PLAIN_VALUE)
    public String postMethodName(@RequestBody String entity) {

        return entity;
    }

    /**
     * The param value is never read; the response is always an empty string.
     */
    @GetMapping("/path-get-method-name")
    public String getMethodName(@RequestParam String param) {
        return new String();
    }
}
