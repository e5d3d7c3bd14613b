// Example launcher standing in for the platform that calls DefaultSubmitService: loads the sample and submits the report ids given.
package net.obsavex.cloud.word.config;

import java.io.File;

import javax.sql.DataSource;

import net.obsavex.cloud.word.storage.HttpStorageServer;
import net.obsavex.html.output.service.DefaultSubmitService;
import net.obsavex.html.output.service.impl.OutputResult;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

public class ExampleMain {

    /** Starts the context, creates the schema and loads example/data.sql into the configured database. */
    public static AnnotationConfigApplicationContext start() {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(PlatformConfig.class);
        new ResourceDatabasePopulator(new ClassPathResource("schema.sql"), new FileSystemResource("example/data.sql"))
                .execute(context.getBean(DataSource.class));
        return context;
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(SystemConfig.getInstance().getString("example.http.port"));
        HttpStorageServer storage = new HttpStorageServer(port, new File("target/http-storage"));
        try (AnnotationConfigApplicationContext context = start()) {
            DefaultSubmitService service = context.getBean(DefaultSubmitService.class);
            for (String reportId : args) {
                OutputResult result = service.submit(reportId);
                if (result.getException() != null) {
                    System.out.println(reportId + " failed: " + result.getException());
                } else {
                    System.out.println(reportId + " wrote " + result.getOutputFiles());
                }
            }
            System.out.println("The HTTP storage stand-in saved its files in " + storage.getFolder().getAbsolutePath());
        } finally {
            storage.stop();
        }
    }
}
