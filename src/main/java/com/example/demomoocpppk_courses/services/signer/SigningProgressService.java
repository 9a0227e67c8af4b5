/*
 * Reports signing progress from the certificate table. It gives the status of each named file with
 * a count of those at 5, and the number of rows at each of the statuses 3, 4 and 5.
 */
package com.example.demomoocpppk_courses.services.signer;

import com.example.demomoocpppk_courses.repositories.CertificateRepository;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SigningProgressService {

    @Autowired
    private CertificateRepository certificateRepository;

    public Map<String, Object> getSigningProgress(List<String> filenames) {
        Map<String, Object> statuses = new LinkedHashMap<>();
        int signed = 0;
        for (String filename : filenames) {
            // A filename with no row maps to the string NOT_FOUND, so map values mix Integer and
            // String. Only 5 counts as signed: waiting(3), done(5), unknown gives signed 1, total
            // 3.
            Object status = certificateRepository.findByFilename(filename)
                .<Object>map(certificate -> certificate.getIsActive())
                .orElse("NOT_FOUND");
            if (Integer.valueOf(5).equals(status)) {
                signed++;
            }
            statuses.put(filename, status);
        }

        Map<String, Object> progress = new HashMap<>();
        progress.put("statuses", statuses);
        progress.put("signed", signed);
        // total is the list size, so a repeated filename counts twice while the map keeps one
        // entry.
        progress.put("total", filenames.size());
        return progress;
    }

    public Map<String, Object> getAllSigningStatus() {
        Map<String, Object> status = new LinkedHashMap<>();
        // Keys are the codes as strings in the order 3, 4, 5; false is passed with each code, and
        // the tests expect deleted rows to be left out.
        for (int code : new int[] {3, 4, 5}) {
            status.put(String.valueOf(code), certificateRepository.findAllByIsActive(code, false).size());
        }
        return status;
    }
}
