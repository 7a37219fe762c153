/*
 * Provides the Spring beans for Hibernate: a Jackson module, a JPA EntityManagerFactory built from
 * the persistence unit named by chain.hibernate.persistenceUnit (default chainPU) together with
 * the map from getProperties, and a reactive Mutiny.SessionFactory unwrapped from that factory.
 */
package inc.yukawa.chain.base.hibernate.config;

import com.fasterxml.jackson.datatype.hibernate7.Hibernate7Module;

import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.Persistence;

import java.util.HashMap;
import java.util.Map;

import org.hibernate.reactive.mutiny.Mutiny;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;

public abstract class HibernateConfigBase {

    public Map<String, String> properties = new HashMap<>();

    @Value("${chain.hibernate.persistenceUnit:chainPU}")
    public String persistenceUnit;


    @Bean
    public Hibernate7Module hibernateModule() {
        return new Hibernate7Module();
    }

    @Bean
    public EntityManagerFactory entityManagerFactory() {
        // getProperties is read here, so subclasses must fill the map or override the getter
        // before this bean is created.
        return Persistence.createEntityManagerFactory(persistenceUnit, getProperties());
    }

    @Bean
    public Mutiny.SessionFactory sessionFactory(EntityManagerFactory emf) {
        return emf.unwrap(Mutiny.SessionFactory.class);
    }

    public Map<String, String> getProperties() {
        return properties;
    }

}
