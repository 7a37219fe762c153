/*
 * Runnable walk-through of the repository against the local database. It opens the Spring context,
 * builds a JpaRepo over an item read DAO and write DAO with a caller supplier that always yields
 * "example", and creates three items. It then loads the first item, reads a two-item page ordered
 * by name, and finds items by a wildcard name and by a full-text keyword ranked in descending
 * order. Finally it merges an amount change, deletes the third item and draws three sequence
 * values. Each step blocks before printing, so the output follows the order of the code.
 */
package inc.yukawa.chain.base.hibernate.example;

import inc.yukawa.chain.base.core.domain.result.QueryResult;
import inc.yukawa.chain.base.core.filter.OrderDir;
import inc.yukawa.chain.base.core.filter.Pager;
import inc.yukawa.chain.base.hibernate.repo.HibernateSequenceReadDao;
import inc.yukawa.chain.base.hibernate.repo.JpaRepo;

import java.util.List;

import org.hibernate.reactive.mutiny.Mutiny;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import reactor.core.publisher.Mono;

/**
 * Stores a few items through a JpaRepo, reads, searches, merges and deletes them, and takes values
 * from the item sequence.
 */
public class Example {

    public static void main(String[] args) {
        // Try-with-resources closes the context at the end of the block, which shuts down the
        // beans it created.
        try (var context = new AnnotationConfigApplicationContext(ExampleConfig.class)) {
            Mutiny.SessionFactory sessionFactory = context.getBean(Mutiny.SessionFactory.class);
            var repo = new JpaRepo<>(new ItemReadDao(sessionFactory), new ItemWriteDao(sessionFactory),
                    () -> Mono.just("example"));

            // The returned items carry their generated ids, which the load, merge and delete steps
            // below rely on.
            List<Item> items = repo.createMany(List.of(
                    new Item("Running shoes", 80, List.of("sport")),
                    new Item("Shoe polish", 5, List.of("care")),
                    new Item("Rain jacket", 120, List.of("outdoor", "rain")))).block();
            items.forEach(i -> System.out.println("created: " + i));

            System.out.println("loaded: " + repo.load(items.get(0).getId()).block());

            ItemFilter page = new ItemFilter();
            // Offset 0 and size 2 over three items, so the result should list two names, report 3
            // rows and say more follow.
            page.setPager(new Pager(0, 2));
            page.setOrderBy("name");
            QueryResult<Item> result = repo.query(page).block();
            System.out.println("page: " + result.getItems().stream().map(Item::getName).toList()
                    + ", rows " + result.getRows() + ", hasMore " + result.isHasMore());

            ItemFilter byName = new ItemFilter();
            byName.setName("*jacket*");
            System.out.println("name *jacket*: " + repo.find(byName).map(Item::getName).collectList().block());

            ItemFilter fullText = new ItemFilter();
            fullText.setKeyword("shoes");
            fullText.setOrderBy("match_rank@tsv");
            fullText.setOrderDir(OrderDir.DESC);
            System.out.println("full text 'shoes': " + repo.find(fullText).map(Item::getName).collectList().block());

            // Only the id and the amount are set, and the other fields stay null, which fits a
            // merge that copies only set values.
            Item change = new Item();
            change.setId(items.get(1).getId());
            change.setAmount(7);
            System.out.println("merged: " + repo.merge(change).block());

            repo.delete(items.get(2)).block();
            System.out.println("deleted " + items.get(2).getId() + ", count now " + repo.count(new ItemFilter()).block());

            // Draws three values from item_seq, the same sequence that generates the item ids.
            System.out.println("sequence: " + new HibernateSequenceReadDao(sessionFactory).next("item_seq", 3).block());
        }
        // the repository's scheduler and Mutiny's timer keep threads that would hold the program open
        System.exit(0);
    }
}
