/*
 * Shared base for the database tests. One Spring context built from ExampleConfig and its reactive
 * session factory sit in static fields, so every test class reuses them, while each test instance
 * gets its own read and write DAO over that factory. Before each test, every Item row is deleted
 * in a transaction.
 */
package inc.yukawa.chain.base.hibernate;

import inc.yukawa.chain.base.hibernate.example.ExampleConfig;
import inc.yukawa.chain.base.hibernate.example.Item;
import inc.yukawa.chain.base.hibernate.example.ItemReadDao;
import inc.yukawa.chain.base.hibernate.example.ItemWriteDao;

import java.util.List;

import org.hibernate.reactive.mutiny.Mutiny;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Runs against the example's persistence unit on the local PostgreSQL, with no items at the
 * start of each test.
 */
public abstract class DatabaseTest {

    protected static final AnnotationConfigApplicationContext CONTEXT = new AnnotationConfigApplicationContext(ExampleConfig.class);
    protected static final Mutiny.SessionFactory SESSION_FACTORY = CONTEXT.getBean(Mutiny.SessionFactory.class);

    protected final ItemReadDao readDao = new ItemReadDao(SESSION_FACTORY);
    protected final ItemWriteDao writeDao = new ItemWriteDao(SESSION_FACTORY);

    @BeforeEach
    void deleteItems() {
        // Blocks until the bulk delete finishes, so no test starts while old rows remain.
        SESSION_FACTORY.withTransaction(s -> s.createMutationQuery("delete from Item").executeUpdate())
                .await().indefinitely();
    }

    /**
     * Blocks until all the items are stored and returns the write DAO's result, whose ids the
     * tests then use.
     */
    protected List<Item> create(Item... items) {
        return writeDao.createMany(List.of(items)).block();
    }

    /**
     * Keeps the list order, so assertions on the names also check ordering.
     */
    protected static List<String> names(List<Item> items) {
        return items.stream().map(Item::getName).toList();
    }
}
