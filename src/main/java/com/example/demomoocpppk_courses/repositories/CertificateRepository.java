/*
 * Provides Spring Data access to Certificate rows keyed by Integer id, with a derived lookup by
 * filename and native SQL queries that filter on active and deleted flags, returning rows oldest
 * first by creation time.
 */
package com.example.demomoocpppk_courses.repositories;

import com.example.demomoocpppk_courses.models.Certificate;

import java.util.List;
import java.util.Optional;

import javax.transaction.Transactional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * The interface-level transaction annotation applies to every inherited and declared query method.
 */
@Repository
@Transactional
public interface CertificateRepository extends JpaRepository<Certificate, Integer> {
    /**
     * Returns an empty Optional when no row matches; more than one matching row makes Spring Data
     * throw.
     */
    Optional<Certificate> findByFilename(String filename);

    /**
     * Returns every matching row ordered by created_at, or an empty list when none match.
     */
    @Query(
        value = "SELECT * FROM certificate WHERE certificate.is_active = :isActive AND certificate.is_deleted = :isDeleted ORDER BY certificate.created_at",
        nativeQuery = true
    )
    List<Certificate> findAllByIsActive(
        @Param("isActive") Integer isActive,
        @Param("isDeleted") Boolean isDeleted
    );

    // Returns at most the oldest matching certificate
    @Query(
        value = "SELECT * FROM certificate WHERE certificate.is_active = :isActive AND certificate.is_deleted = :isDeleted ORDER BY certificate.created_at LIMIT 0, 1",
        nativeQuery = true
    )
    List<Certificate> findByIsActive(
        @Param("isActive") Integer isActive,
        @Param("isDeleted") Boolean isDeleted
    );
}
