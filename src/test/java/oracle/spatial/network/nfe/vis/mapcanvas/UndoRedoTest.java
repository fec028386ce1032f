/*
 * Runs a list of tool edits in order on one editor. After each edit it checks that Undo returns
 * the model to its prior state and Redo restores the edited state. The model is compared through
 * the editor's sorted text dump of nodes, links and feature elements. Because Redo leaves the edit
 * in place, each edit starts from the model the previous one left.
 */
package oracle.spatial.network.nfe.vis.mapcanvas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Undo and Redo on each edit of the editor's tools: one Undo takes the model back to before the
 * edit, one Redo forward to after it.
 */
public class UndoRedoTest {

	/**
	 * A functional interface whose run may throw checked exceptions, as the editor's event helpers
	 * do.
	 */
	interface Edit {
		void run() throws Exception;
	}

	@Test
	public void undoesAndRedoesEachEditInOneStep() throws Exception {
		try (ExampleEditor e = new ExampleEditor()) {
			List<Edit> edits = Arrays.asList(() -> {
				e.press("Add feature");
				e.choose("VALVE");
				e.click(e.at(10.007, 50.006));
			}, () -> {
				// The add feature tool is still active from the edit before, so only the class is
				// changed here.
				e.choose("PIPE");
				e.click(e.at(10.002, 50.006));
				e.click(e.at(10.006, 50.007));
			}, () -> {
				e.press("Select features");
				e.click(e.at(10.005, 50.004));
				e.press("Add element");
				e.click(e.at(10.008, 50.002));
			}, () -> {
				e.press("Edit vertex");
				e.click(e.at(10.005, 50.008));
				e.click(e.at(10.004, 50.008));
			}, () -> {
				e.press("Move");
				e.click(e.at(10.000, 50.008));
				e.drag(e.at(10.000, 50.008), e.at(10.001, 50.007), true);
			}, () -> {
				e.press("Select features");
				e.click(e.at(10.010, 50.004));
				e.key(KeyEvent.VK_DELETE);
			});
			for (Edit edit : edits) {
				// The model is snapshotted as text so that before and after states can be compared
				// by value.
				String before = e.state();
				edit.run();
				String after = e.state();
				// Each edit must change the model, or the undo check below would pass without
				// undoing anything.
				assertNotEquals(before, after);
				e.press("Undo");
				// One press must restore the full prior state, so a tool that records several undo
				// steps would fail here.
				assertEquals(before, e.state());
				e.press("Redo");
				assertEquals(after, e.state());
			}
		}
	}
}
