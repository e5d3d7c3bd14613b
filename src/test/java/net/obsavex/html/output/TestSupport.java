package net.obsavex.html.output;

import java.io.File;

import net.obsavex.cloud.word.config.ExampleMain;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.service.report.CrReportServiceI;
import net.obsavex.cloud.word.storage.HttpStorageServer;
import net.obsavex.html.output.service.DefaultSubmitService;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * One Spring context for all tests, as the platform joins it, with the example's sample loaded and
 * its direct connections pointed at an HTTP storage stand-in on a free port.
 */
public final class TestSupport {

    private static AnnotationConfigApplicationContext context;
    private static HttpStorageServer http;

    private TestSupport() {
    }

    public static synchronized AnnotationConfigApplicationContext context() {
        if (context == null) {
            try {
                http = new HttpStorageServer(0, new File("target/test-http"));
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            context = ExampleMain.start();
            sql().update("UPDATE SYS_DIRECT_CONN SET DC_VALUE = REPLACE(DC_VALUE, 'http://127.0.0.1:18080/upload', ?)", http.getUrl());
        }
        return context;
    }

    public static JdbcTemplate sql() {
        return context().getBean(NamedParameterJdbcTemplate.class).getJdbcTemplate();
    }

    public static DefaultSubmitService submitService() {
        return context().getBean(DefaultSubmitService.class);
    }

    public static CrReport report(String reportId) {
        return context().getBean(CrReportServiceI.class).getById(reportId);
    }

    /** Where the HTTP storage stand-in saves what it receives. */
    public static File httpFolder() {
        context();
        return http.getFolder();
    }

    public static String httpUrl() {
        context();
        return http.getUrl();
    }

    /** DC_VALUE of a direct connection that sends to the HTTP storage stand-in. */
    public static String httpConnection() {
        return "{\"storage.type\":\"http\",\"http.url\":\"" + httpUrl() + "\",\"http.subType\":\"post\"}";
    }
}
