/*
 * Integration tests that drive the certificate-signing endpoints through MockMvc against a MariaDB
 * test database. The e-sign HTTP calls are answered by a mock server bound to the application's
 * RestTemplate. Each test starts from an empty table and a storage directory under target, seeds
 * rows and placeholder PDFs through row(), queues the expected sign replies, then checks the JSON
 * answer. Because signing runs asynchronously, tests poll with awaitStatus before asserting on
 * statuses and files, and verify() confirms every queued sign call was made.
 */
package com.example.demomoocpppk_courses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.method;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withBadRequest;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.example.demomoocpppk_courses.models.Certificate;
import com.example.demomoocpppk_courses.repositories.CertificateRepository;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.client.AutoConfigureMockRestServiceServer;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.test.web.client.ResponseCreator;
import org.springframework.test.web.servlet.MockMvc;

/**
 * storage-path points the signing service at the directory row() writes to, so the service finds
 * and overwrites the seeded PDFs; createDatabaseIfNotExist lets MariaDB create the test schema on
 * first run.
 */
@SpringBootTest(properties = {
    "spring.datasource.url=jdbc:mariadb://localhost:3306/demomoocpppk_courses_test?createDatabaseIfNotExist=true",
    "esign.storage-path=target/test-certificates"
})
@AutoConfigureMockMvc
@AutoConfigureMockRestServiceServer
class AsyncSigningControllerTest {

    // Credentials appended to the query string of the sign endpoints; the mock server matches only
    // URL and method, not these values.
    private static final String SIGN = "nik=1234567890123456&passphrase=password123";

    private final Path storage = Paths.get("target/test-certificates");

    @Autowired
    private MockMvc mockMvc;

    @Autowired
    private MockRestServiceServer esignServer;

    @Autowired
    private CertificateRepository certificateRepository;

    @BeforeEach
    void clean() throws Exception {
        // Only rows are cleared; files left from earlier tests are overwritten when row() reuses a
        // filename.
        certificateRepository.deleteAll();
        Files.createDirectories(storage);
    }

    @Test
    void availableCertificatesAreTheLiveRowsOfTheStatusOldestFirst() throws Exception {
        // Rows are saved in this order, and the expected order old then new follows that insertion
        // order.
        row("old", 3, false);
        row("new", 3, false);
        row("deleted", 3, true);
        row("first", 4, false);

        // Without a status parameter the endpoint is expected to list status 3: two live rows,
        // with deleted left out.
        mockMvc.perform(get("/OAugBgiqr/available-certificates"))
            .andExpect(status().isOk())
            .andExpect(jsonPath("$.certificatesCount").value(2))
            .andExpect(jsonPath("$.certificates[0].filename").value("old"))
            .andExpect(jsonPath("$.certificates[1].filename").value("new"));
        mockMvc.perform(get("/OAugBgiqr/available-certificates?status=4"))
            .andExpect(jsonPath("$.certificates[0].filename").value("first"));
    }

    @Test
    void statusInfoAndExamplePayloadAnswerAsWritten() throws Exception {
        mockMvc.perform(get("/OAugBgiqr/certificate-status-info"))
            .andExpect(jsonPath("$.statusCodes.5").value("Sudah ditandatangani"));
        mockMvc.perform(post("/OAugBgiqr/example-payload"))
            .andExpect(jsonPath("$.nik").value("1234567890123456"))
            .andExpect(jsonPath("$.certificates[1].filename").value("certificate_002"));
    }

    @Test
    void postMethodNameEchoesTheBodyAsPlainTextEvenToABrowser() throws Exception {
        // The client prefers HTML, yet the reply must be text/plain with the markup echoed
        // unchanged.
        mockMvc.perform(post("/OAugBgiqr/path-post-method-name").contentType(MediaType.TEXT_PLAIN)
                .accept(MediaType.TEXT_HTML, MediaType.ALL).content("<b>x</b>"))
            .andExpect(content().contentTypeCompatibleWith(MediaType.TEXT_PLAIN))
            .andExpect(content().string("<b>x</b>"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"auto-sign-from-database", "auto-sign"})
    void autoSignSignsTheLiveRowsOfTheStatus(String path) throws Exception {
        // Only first is live at status 4, so a single sign reply is queued; deleted and second
        // must keep their statuses.
        Certificate first = row("first", 4, false);
        Certificate deleted = row("deleted", 4, true);
        Certificate second = row("second", 3, false);
        expectSign(withSuccess("SIGNED", MediaType.APPLICATION_PDF));

        mockMvc.perform(post("/OAugBgiqr/" + path + "?status=4&" + SIGN))
            .andExpect(jsonPath("$.certificatesCount").value(1));

        // One signing moves 4 to 3, and the file then holds the mock server's body SIGNED.
        assertEquals(3, awaitStatus(first, 3));
        assertEquals("SIGNED", Files.readString(storage.resolve("first.pdf")));
        assertEquals(4, statusOf(deleted));
        assertEquals(3, statusOf(second));
        esignServer.verify();
    }

    @Test
    void signCertificatesByStatusAnswersAcceptedWithTheFilenames() throws Exception {
        // A row at 3 moves to 5 after one signing.
        Certificate second = row("second", 3, false);
        expectSign(withSuccess("SIGNED", MediaType.APPLICATION_PDF));

        mockMvc.perform(post("/OAugBgiqr/sign-certificates-by-status?status=3&" + SIGN))
            .andExpect(status().isAccepted())
            .andExpect(jsonPath("$.certificateList[0]").value("second"));

        assertEquals(5, awaitStatus(second, 5));
    }

    @Test
    void loopAndSignSignsOnlyTheOldestUpToTheLimit() throws Exception {
        // Three live rows at 4 with limit 2: totalAvailable reports three, but only two sign
        // replies are queued.
        Certificate oldest = row("oldest", 4, false);
        Certificate older = row("older", 4, false);
        Certificate newest = row("newest", 4, false);
        expectSign(withSuccess("SIGNED", MediaType.APPLICATION_PDF));
        expectSign(withSuccess("SIGNED", MediaType.APPLICATION_PDF));

        mockMvc.perform(post("/OAugBgiqr/loop-and-sign?status=4&limit=2&" + SIGN))
            .andExpect(status().isAccepted())
            .andExpect(jsonPath("$.totalAvailable").value(3));

        // Waiting on older before checking oldest relies on the two oldest being the ones signed.
        assertEquals(3, awaitStatus(older, 3));
        assertEquals(3, statusOf(oldest));
        // newest lies beyond the limit and stays at 4.
        assertEquals(4, statusOf(newest));
        esignServer.verify();
    }

    @Test
    void batchSignGoesOnPastAnErrorAnswerWhichLeavesTheRow() throws Exception {
        Certificate refused = row("refused", 4, false);
        Certificate signed = row("signed", 3, false);
        // Replies are handed out in queue order, so the first request, for refused, gets the 400
        // and the second succeeds.
        expectSign(withBadRequest().body("{\"error\":\"invalid nik or passphrase\"}"));
        expectSign(withSuccess("SIGNED", MediaType.APPLICATION_PDF));

        mockMvc.perform(post("/OAugBgiqr/batch-sign").contentType(MediaType.APPLICATION_JSON)
                .content("{\"nik\":\"1234567890123456\",\"passphrase\":\"password123\","
                    + "\"certificates\":[{\"filename\":\"refused\"},{\"filename\":\"signed\"}]}"))
            .andExpect(status().isOk());

        // signed reaching 5 shows the batch went on after the 400.
        assertEquals(5, awaitStatus(signed, 5));
        assertEquals(4, statusOf(refused));
        // The refused file still holds the placeholder from row(), since the service writes only
        // after a successful reply.
        assertEquals("%PDF-1.4", Files.readString(storage.resolve("refused.pdf")));
    }

    @Test
    void singleSignSignsOneCertificate() throws Exception {
        Certificate first = row("first", 4, false);
        expectSign(withSuccess("SIGNED", MediaType.APPLICATION_PDF));

        // Credentials travel in the query string and the certificate in the JSON body.
        mockMvc.perform(post("/OAugBgiqr/single-sign?" + SIGN).contentType(MediaType.APPLICATION_JSON)
                .content("{\"filename\":\"first\",\"nama\":\"A\",\"nip\":\"1\"}"))
            .andExpect(status().isOk());

        assertEquals(3, awaitStatus(first, 3));
    }

    @Test
    void anEmptyNikIsRefused() throws Exception {
        // nik is a single space, which must count as empty and be refused with 400 before any
        // signing.
        mockMvc.perform(post("/OAugBgiqr/auto-sign-from-database?status=4&nik= &passphrase=password123"))
            .andExpect(status().isBadRequest())
            .andExpect(jsonPath("$.message").value("NIK is required"));
    }

    @Test
    void progressGivesEachStatusAndHowManyAreSigned() throws Exception {
        row("waiting", 3, false);
        row("done", 5, false);

        // unknown has no row, so it reports NOT_FOUND yet still counts in total.
        mockMvc.perform(get("/OAugBgiqr/progress?filenames=waiting,done,unknown"))
            .andExpect(jsonPath("$.statuses.waiting").value(3))
            .andExpect(jsonPath("$.statuses.done").value(5))
            .andExpect(jsonPath("$.statuses.unknown").value("NOT_FOUND"))
            .andExpect(jsonPath("$.signed").value(1))
            .andExpect(jsonPath("$.total").value(3));
    }

    @Test
    void statusAllCountsTheLiveRowsOfEachStatus() throws Exception {
        row("waiting", 3, false);
        row("first", 4, false);
        row("other", 4, false);
        // A deleted row at 5 leaves $.5 at zero, showing deleted rows are not counted.
        row("deleted", 5, true);

        mockMvc.perform(get("/OAugBgiqr/status/all"))
            .andExpect(jsonPath("$.3").value(1))
            .andExpect(jsonPath("$.4").value(2))
            .andExpect(jsonPath("$.5").value(0));
    }

    // Writes a placeholder PDF so the service has a file to upload; save returns the entity with
    // its generated id, which statusOf needs.
    private Certificate row(String filename, int status, boolean deleted) throws Exception {
        Certificate certificate = new Certificate();
        certificate.setFilename(filename);
        certificate.setIsActive(status);
        certificate.setIsDeleted(deleted);
        Files.writeString(storage.resolve(filename + ".pdf"), "%PDF-1.4");
        return certificateRepository.save(certificate);
    }

    private void expectSign(ResponseCreator answer) {
        esignServer.expect(requestTo("http://localhost:8081/api/sign/pdf"))
            .andExpect(method(HttpMethod.POST))
            .andRespond(answer);
    }

    private Integer statusOf(Certificate certificate) {
        // Reads the row fresh from the repository each time; get() throws if it is gone.
        return certificateRepository.findById(certificate.getId()).get().getIsActive();
    }

    private Integer awaitStatus(Certificate certificate, int expected) throws InterruptedException {
        // Polls at most 100 times with 50 ms sleeps, about 5 seconds, then returns the last status
        // even on timeout so the caller's assertEquals reports the mismatch.
        for (int i = 0; i < 100 && !Integer.valueOf(expected).equals(statusOf(certificate)); i++) {
            Thread.sleep(50);
        }
        return statusOf(certificate);
    }
}
