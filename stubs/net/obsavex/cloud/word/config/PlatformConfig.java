// Stand-in for the platform's Spring context: data source, transactions, and the services of this module and of the stand-ins.
package net.obsavex.cloud.word.config;

import javax.sql.DataSource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@Configuration
@EnableTransactionManagement
@ComponentScan({"net.obsavex.html.output", "net.obsavex.cloud.word.service"})
public class PlatformConfig {

    @Bean
    public DataSource dataSource() {
        SystemConfig config = SystemConfig.getInstance();
        DriverManagerDataSource dataSource = new DriverManagerDataSource(config.getString("jdbc.url"),
                config.getString("jdbc.username"), config.getString("jdbc.password"));
        dataSource.setDriverClassName(config.getString("jdbc.driverClassName"));
        return dataSource;
    }

    @Bean
    public PlatformTransactionManager transactionManager(DataSource dataSource) {
        return new DataSourceTransactionManager(dataSource);
    }

    @Bean
    public NamedParameterJdbcTemplate namedParameterJdbcTemplate(DataSource dataSource) {
        return new NamedParameterJdbcTemplate(dataSource);
    }
}
