/*
 * Tests OrphanedWebUIModule for a module c that needs namespaces a and b; orphan builds one given
 * the namespaces already present.
 */
package net.galbenia.ajax.internal.registry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

import org.junit.Test;

public class OrphanedWebUIModuleTest {

	static OrphanedWebUIModule orphan(String... present) {
		WebUIModule module = new WebUIModule("c", "c", "/web", "c.css", new String[] {"a", "b"});
		return new OrphanedWebUIModule(module, Arrays.asList(present).iterator());
	}

	@Test
	public void dependenciesMetByPresentOrResolvedNamespaces() {
		// With a and b present it is not orphaned; the extra x does not matter.
		assertFalse(orphan("a", "b", "x").isOrphaned());
		OrphanedWebUIModule orphan = orphan("a");
		assertTrue(orphan.isOrphaned());
		// wouldResolveAll is true only for the last missing namespace: b here, but not a, which is
		// present already.
		assertTrue(orphan.wouldResolveAll("b"));
		assertFalse(orphan.wouldResolveAll("a"));

		orphan = orphan();
		assertFalse(orphan.wouldResolveAll("a"));
		orphan.resolveDependency("a");
		assertTrue(orphan.isOrphaned());
		assertTrue(orphan.wouldResolveAll("b"));
		orphan.resolveDependency("b");
		assertFalse(orphan.isOrphaned());
		// Once all are resolved nothing is missing, so even b resolves nothing.
		assertFalse(orphan.wouldResolveAll("b"));
	}

	@Test
	public void adoptionGivesThePlainModuleAndWhatWasParked() throws Exception {
		OrphanedWebUIModule orphan = orphan();
		Application application = new Application("c.app", "/c", "c.App", null, (request, response) -> true);
		orphan.addApplication(application);
		orphan.addPageWidgetId("c.Page");
		assertSame(application, orphan.getApplications().next());
		assertEquals("c.Page", orphan.getPageWidgetIds().next());
		// Equality ignores the status handler, which is a lambda on one side and null on the
		// other.
		assertTrue(application.equals(new Application("c.app", "/c", "c.App", null, null)));

		WebUIModule module = orphan.unorphan();
		// unorphan gives a plain WebUIModule with the same namespace, base, CSS URL and
		// dependencies.
		assertEquals(WebUIModule.class, module.getClass());
		assertEquals("c /web c.css", module.namespace + " " + module.base + " " + module.cssUrl);
		assertArrayEquals(new String[] {"a", "b"}, module.dependencies);
		// the analyzer keeps the adopted orphan as the provider of its modules in the saved graph
		new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(orphan);
	}
}
