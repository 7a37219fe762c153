/*
 * Tests JpaRepo over the shared item DAOs. It covers stamping the created and change fields with
 * the caller's id, delegation of reads and deletes, one shared Vert.x instance behind the
 * scheduled tasks, and key checks made before any DAO call. repo(caller) builds a repository whose
 * caller supplier yields the given id or completes empty for null.
 */
package inc.yukawa.chain.base.hibernate.repo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import inc.yukawa.chain.base.core.domain.change.Change;
import inc.yukawa.chain.base.core.domain.entity.Keyed;
import inc.yukawa.chain.base.hibernate.DatabaseTest;
import inc.yukawa.chain.base.hibernate.example.Item;
import inc.yukawa.chain.base.hibernate.example.ItemFilter;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import reactor.core.publisher.Mono;

class JpaRepoTest extends DatabaseTest {

    private JpaRepo<Long, Item, ItemFilter> repo(String caller) {
        return new JpaRepo<>(readDao, writeDao, () -> Mono.justOrEmpty(caller));
    }

    @Test
    void stampsCallersAndDelegates() {
        Item created = repo("alice").create(new Item("a", 1, List.of())).block();
        Item stored = readDao.load(created.getId()).block();
        assertEquals("alice", stored.getCreated().getUserId());
        assertEquals("alice", stored.getChange().getUserId());
        // A caller supplier that completes empty is expected to be stamped as anonymous.
        assertEquals("anonymous", repo(null).create(new Item("b", 2, List.of())).block().getCreated().getUserId());

        Item update = new Item("a2", 1, List.of());
        update.setId(created.getId());
        // A created stamp sent by the caller is expected to be ignored: the stored one keeps
        // alice, while change becomes bob.
        update.setCreated(new Change("mallory", new Date(0)));
        repo("bob").update(update).block();
        stored = readDao.load(created.getId()).block();
        assertEquals("alice", stored.getCreated().getUserId());
        assertEquals("bob", stored.getChange().getUserId());

        ItemFilter filter = new ItemFilter();
        filter.setName("a*");
        assertEquals("a2", repo("bob").read(filter).block().getName());
        // Only a2 starts with a, so exactly one element is expected for the single deleted item.
        assertEquals(1L, repo("bob").deleteByFilter(filter).count().block());
        assertEquals(1L, repo("bob").count(new ItemFilter()).block());
        repo("bob").deleteMany(readDao.find(new ItemFilter()).collectList().block()).block();
        assertEquals(0L, repo("bob").count(new ItemFilter()).block());
        assertNull(repo("bob").ping().block());
    }

    private static long vertxInstances() {
        // Threads with this name are used as a count of running Vert.x instances.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("vertx-blocked-thread-checker")).count();
    }

    @Test
    void cancellationTasksShareOneVertx() throws InterruptedException {
        JpaRepo<Long, Item, ItemFilter> repo = repo("bob");
        CountDownLatch ran = new CountDownLatch(3);
        // The first task may start Vert.x, so the thread count is taken after it, and the next two
        // tasks must not add any.
        repo.vertxScheduler.schedule(ran::countDown);
        long instances = vertxInstances();
        repo.vertxScheduler.schedule(ran::countDown);
        repo.vertxScheduler.schedule(ran::countDown);
        assertTrue(ran.await(10, TimeUnit.SECONDS));
        assertEquals(instances, vertxInstances());
    }

    @Test
    void rejectsMissingKeysBeforeTheDao() {
        // An item without an id is expected to fail at once with NullPointerException, before
        // anything is subscribed.
        assertThrows(NullPointerException.class, () -> repo("bob").update(new Item("a", 1, List.of())));
        // With null DAOs, the failure below can only come from the repository's own key check.
        JpaRepo<String, Keyed<String>, ItemFilter> stringKeyed = new JpaRepo<>(null, null);
        // This lambda is a Keyed whose key is a single space, which counts as a blank key.
        assertThrows(IllegalArgumentException.class, () -> stringKeyed.merge(() -> " "));
    }
}
