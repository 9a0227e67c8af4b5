/*
 * Signs certificate PDFs in the background by posting each file, with a NIK and passphrase, to the
 * e-sign server and writing the returned bytes over the original. Both public methods are @Async,
 * so callers return before signing starts. Both use one private step that reloads the row by
 * filename, picks the next status, posts the file, and saves the status only after the file is
 * rewritten. Failures are logged per certificate and not rethrown, so a batch moves on.
 */
package com.example.demomoocpppk_courses.services.signer;

import com.example.demomoocpppk_courses.models.Certificate;
import com.example.demomoocpppk_courses.repositories.CertificateRepository;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

@Service
public class AsyncSigningService {

    private static final Logger logger = LoggerFactory.getLogger(AsyncSigningService.class);

    @Autowired
    private CertificateRepository certificateRepository;

    @Autowired
    private RestTemplate restTemplate;

    @Value("${esign.url}")
    private String esignUrl;

    @Value("${esign.storage-path}")
    private String storagePath;

    @Async
    public void processMultipleCertificatesAsync(List<Certificate> certificates, String nik, String passphrase) {
        // Certificates are signed one after another on a single async thread; an exception on one
        // is caught inside signCertificate, so the loop reaches the rest.
        for (Certificate certificate : certificates) {
            signCertificate(certificate, nik, passphrase);
        }
    }

    @Async
    public void signSingleCertificateAsync(Certificate certificate, String nik, String passphrase) {
        signCertificate(certificate, nik, passphrase);
    }

    private void signCertificate(Certificate certificate, String nik, String passphrase) {
        try {
            // The passed object serves only for its filename; the row is reloaded so the status
            // check uses what the database holds now.
            Optional<Certificate> found = certificateRepository.findByFilename(certificate.getFilename());
            if (found.isEmpty()) {
                logger.warn("Certificate {} not found", certificate.getFilename());
                return;
            }
            Certificate row = found.get();
            int nextStatus;
            // 4 becomes 3 and 3 becomes 5, so a row at 4 needs two successful signings to reach 5.
            // Comparing through Integer.valueOf(...).equals avoids unboxing a null status.
            if (Integer.valueOf(4).equals(row.getIsActive())) {
                nextStatus = 3;
            } else if (Integer.valueOf(3).equals(row.getIsActive())) {
                nextStatus = 5;
            } else {
                logger.warn("Certificate {} has status {}, not waiting for a signature", row.getFilename(), row.getIsActive());
                return;
            }

            // For example, storage path target/test-certificates and filename first give
            // target/test-certificates/first.pdf.
            Path file = Paths.get(storagePath, row.getFilename() + ".pdf");
            MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
            body.add("file", new FileSystemResource(file));
            body.add("nik", nik);
            body.add("passphrase", passphrase);
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.MULTIPART_FORM_DATA);

            // RestTemplate throws on a 4xx or 5xx reply, so the file and status stay as they were
            // and the catch below logs the failure.
            byte[] signed = restTemplate.postForObject(esignUrl + "/api/sign/pdf", new HttpEntity<>(body, headers), byte[].class);
            // The status is saved only after this write succeeds.
            Files.write(file, signed);
            row.setIsActive(nextStatus);
            certificateRepository.save(row);
            logger.info("Certificate {} signed, status {}", row.getFilename(), nextStatus);
        } catch (Exception e) {
            // Nothing is rethrown, as the async caller has no result to carry it; only the message
            // is logged.
            logger.error("Failed to sign certificate {}: {}", certificate.getFilename(), e.getMessage());
        }
    }
}
