package cn.britelor.example;

import cn.britelor.starter.configclient.client.ConfigClient;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.DefaultApplicationArguments;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Starts with the starter on the class path, then prints key=value for each non-option argument.
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
        // Runs only after the context has started. Option arguments such as --a=b are skipped;
        // only bare words are printed.
        ApplicationArguments arguments = new DefaultApplicationArguments(args);
        for (String key : arguments.getNonOptionArgs()) {
            System.out.println(key + "=" + ConfigClient.getProp(key));
        }
    }
}
