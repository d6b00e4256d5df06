package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import org.junit.Test;

/** Fields built from odd input: one that cannot be built, a choice group with no options. */
public class J4FieldsTest {
    @Test
    public void aFieldThatCannotBeBuiltIsLeftOutAndAChoiceGroupTakesItsOptionsFromTheKeptValue() throws Exception {
        AppHarness.launchOn("/fields");
        AppHarness.waitForText("Before the date");
        assertEquals(Arrays.asList("Before the date", "After the date"), AppHarness.texts().subList(0, 2));
        J4FormTest.focus("fd-go", null);
        AppHarness.key(-5);
        AppHarness.waitForText("End of the choices");
        EditItem pick = (EditItem) J4FormTest.focus("fd-opts", null);
        assertEquals("Red Green Blue", pick.getItemText(0) + " " + pick.getItemText(1) + " " + pick.getItemText(2));
    }
}
