/*
 * Boots the Spring application, turns on @Async execution so the signing service runs off the
 * request thread, and provides the RestTemplate the signing service uses to call the e-sign
 * server.
 */
package com.example.demomoocpppk_courses;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.web.client.RestTemplate;

@SpringBootApplication
@EnableAsync
public class DemoMoocPppkCoursesApplication {

    public static void main(String[] args) {
        SpringApplication.run(DemoMoocPppkCoursesApplication.class, args);
    }

    @Bean
    public RestTemplate restTemplate(RestTemplateBuilder restTemplateBuilder) {
        // Building from the Boot-provided builder lets the test's
        // @AutoConfigureMockRestServiceServer bind its mock server to this template.
        return restTemplateBuilder.build();
    }
}
