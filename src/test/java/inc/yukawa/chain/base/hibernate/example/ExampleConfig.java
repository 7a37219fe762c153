package inc.yukawa.chain.base.hibernate.example;

import inc.yukawa.chain.base.hibernate.config.HibernateConfigBase;

import org.springframework.context.annotation.Configuration;

/**
 * The persistence unit chainPU on the local PostgreSQL, with its schema created anew.
 */
@Configuration
public class ExampleConfig extends HibernateConfigBase {

    public ExampleConfig() {
        properties.put("jakarta.persistence.jdbc.url", "jdbc:postgresql://localhost:5432/postgres");
        properties.put("jakarta.persistence.jdbc.user", "postgres");
        // drop-and-create rebuilds the schema on each start, so stored rows do not survive a
        // restart.
        properties.put("jakarta.persistence.schema-generation.database.action", "drop-and-create");
        // created and change are both Change: their columns are named by path
        properties.put("hibernate.implicit_naming_strategy", "component-path");
    }
}
