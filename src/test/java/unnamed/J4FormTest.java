package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import evdelia.ujc.ui.UJC;
import java.util.Map;
import java.util.Vector;
import javax.microedition.lcdui.TextBox;
import org.junit.BeforeClass;
import org.junit.Test;
import server.StubServer;

/** The form job: each field kind filled through the canvas and the TextBox, then sent. */
public class J4FormTest {
    @BeforeClass
    public static void start() throws Exception {
        AppHarness.launch("memory");
        AppHarness.waitForText("Form with every field kind");
    }

    /** Moves the focus down (then up) to the field with that id (and text). */
    static Widget2 focus(String id, String content) throws Exception {
        // Up to 100 presses down and then 100 up, so an item above the starting focus is still
        // found. The first focused item with a matching id, and matching content when content is
        // given, is returned.
        for (int i = 0; i < 200; i++) {
            Widget2 f = UJC.controller.canvas.getFocusedItem();
            if (f != null && id.equals(f.id) && (content == null || content.equals(f.content))) {
                return f;
            }
            UJC.controller.canvas.keyPressed(i < 100 ? -2 : -1);       // down the page, then back up
            Thread.sleep(10);
        }
        throw new AssertionError("no field " + id + " in " + AppHarness.texts());
    }

    /** FIRE on the field opens the TextBox; it gets the text and its OK command. */
    static TextBox type(String id, String text) throws Exception {
        focus(id, null);
        AppHarness.key(-5);
        // The TextBox becomes the current screen only after the key is handled, so it is polled
        // for.
        AppHarness.waitFor("the TextBox of " + id, () -> UJC.getCurrentScreen() instanceof TextBox);
        TextBox box = (TextBox) UJC.getCurrentScreen();
        box.setString(text);
        Thread.sleep(550);   // commandAction drops OK within 500 ms of a canvas key
        // commandAction is called on the canvas with the box as the displayable, standing for OK
        // chosen on the TextBox.
        UJC.controller.canvas.commandAction(BrowserCanvas.okCommand, box);
        AppHarness.waitFor("the canvas back", () -> UJC.getCurrentScreen() == UJC.controller.canvas);
        // The closed box is returned so callers can read the constraints and max size it was
        // opened with.
        return box;
    }

    /** From the home page (or any page with the Home command), the form freshly loaded. */
    static void openForm() throws Exception {
        // Home is sent only when the home list is not already shown.
        if (!AppHarness.texts().contains("Form with every field kind")) {
            UJC.controller.handleCommand("Home", false);
            AppHarness.waitForText("Form with every field kind");
        }
        // Keys are ignored while a page loads, so the focus walk must wait for loading to end.
        AppHarness.waitFor("no loading", () -> !UJC.progressShown && !UJC.controller.loading);
        focus("m-form", null);
        AppHarness.key(-5);
        AppHarness.waitForText("Fill in the fields");
    }

    static Map<String, Object> send() throws Exception {
        // Counting first means the wait needs at least one new request as well as a Form_Submit
        // among all of them.
        int before = StubServer.requests().size();
        focus("send", null);
        AppHarness.key(-5);
        AppHarness.waitFor("Form_Submit", () -> StubServer.requests().size() > before
                && StubServer.requests().toString().contains("request=Form_Submit"));
        AppHarness.waitForText("Back to the form");
        // request returns the newest Form_Submit, which is the one this press sent.
        return AppHarness.request("Form_Submit");
    }

    @Test
    public void fillsEveryKindOfFieldAndSendsTheValues() throws Exception {
        openForm();
        type("name", "Ann");
        type("age", "42");
        type("pin", "1234");
        type("amount", "3.5");
        type("code", "9876");
        type("login", "ann");
        type("phone2", "555");
        // FIRE opens the drop-down, and the FIRE after the down key takes the entry, giving
        // colour=green.
        focus("colour", null);
        AppHarness.key(-5);
        AppHarness.key(-2);
        AppHarness.key(-5);                       // the drop-down's second entry
        focus("extras", "SMS alerts");
        AppHarness.key(-5);                       // ticked next to the preselected News
        focus("size", "Large");
        AppHarness.key(-5);
        type("dob", "01/02/2000");
        focus("visit", null);
        AppHarness.key(-5);                       // the date picker opens on today
        AppHarness.key(-4);                       // a day later
        AppHarness.key(-5);                       // taken
        // The picked date is read back from the field, to be checked against tomorrow below.
        String visit = ((TextField) focus("visit", null)).getText();
        Map<String, Object> req = send();
        // ref, lang and an empty phone are sent although no step here fills them. extras joins the
        // two ticked values with a semicolon, and size sends l for Large.
        assertEquals("{name=Ann, age=42, pin=1234, amount=3.5, ref=REF-42, lang=en, code=9876, login=ann, phone=, phone2=555, "
                + "colour=green, extras=news;alerts, size=l, dob=01/02/2000, visit=" + visit + "}", req.get("params").toString());
        // Tomorrow by the local calendar. Fields 5, 2 and 1 are DATE, MONTH counted from 0, and
        // YEAR, formatted as dd/mm/yyyy like the field.
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.add(java.util.Calendar.DATE, 1);
        assertEquals(String.format("%02d/%02d/%d", c.get(5), c.get(2) + 1, c.get(1)), visit);
        // Decrypt-flagged params go through TextCodec (Base64 of UTF-8) and the stand-in decodes them
        assertEquals("{pin=MTIzNA==, code=OTg3Ng==}", req.get("rawParams").toString());
        // The reply page echoes the extras value.
        AppHarness.waitForText("Extras: news;alerts");
    }

    @Test
    public void anEmptyRequiredFieldStopsTheSendFocusedAndMarked() throws Exception {
        openForm();
        type("name", "");
        // The count is taken after the empty text is set, so any request caused by the send press
        // would show as a rise.
        int before = StubServer.requests().size();
        focus("send", null);
        AppHarness.key(-5);
        AppHarness.waitFor("the msg.empty popup", () -> UJC.controller.canvas.popup != null && UJC.controller.canvas.popup.shown);
        // The popup's first item holds the message; items is private to ItemList, so it is read by
        // reflection.
        java.lang.reflect.Field items = ItemList.class.getDeclaredField("items");
        items.setAccessible(true);
        assertEquals("Please fill in the marked field.", ((Widget2) ((Vector) items.get(UJC.controller.canvas.popup)).elementAt(0)).content);
        // The refused send moves the focus to the empty required field.
        assertEquals("name", UJC.controller.canvas.getFocusedItem().id);
        Vector flat = UJC.controller.canvas.getFlatItems(true);
        // The item just before the field in the flat list is marked selected.
        assertTrue(((Widget2) flat.elementAt(flat.indexOf(UJC.controller.canvas.getFocusedItem()) - 1)).selected);
        Thread.sleep(300);
        assertEquals(before, StubServer.requests().size());
        AppHarness.key(-6);                       // OK closes the popup
    }

    @Test
    public void theTextBoxHasTheInputTypesConstraintAPhoneIsCutToMaxSizeAPasswordMasked() throws Exception {
        openForm();
        // Pairs of TextBox constraints and max size, in the order of ids.
        int[][] expected = {{2, 3}, {65536, 8}, {5, 9}, {65538, 6}, {0, 12}, {3, 15}, {65539, 15}};
        String[] ids = {"age", "pin", "amount", "code", "login", "phone", "phone2"};
        // Each box is opened and confirmed with empty text, so only its constraints and size are
        // read.
        for (int i = 0; i < ids.length; i++) {
            TextBox box = type(ids[i], "");
            assertEquals(ids[i], expected[i][0] + "/" + expected[i][1], box.getConstraints() + "/" + box.getMaxSize());
        }
        type("phone", "004412345678");            // the TextBox takes 15, the field keeps its last 10
        assertEquals("4412345678", ((TextField) focus("phone", null)).getText());
        type("pin", "1234");                      // a password field shows its text masked
        // The field's first drawn line shows four mask characters for the four digits.
        assertEquals("****", String.valueOf(focus("pin", null).lines.elementAt(0)).trim());
    }

    @Test
    public void theDropDownJumpsToAnEntryByMultiTap() throws Exception {
        openForm();
        EditItem colour = (EditItem) focus("colour", null);
        AppHarness.key(-5);
        // Direct keyPressed calls skip the 100 ms sleep in key(), so the two presses of '2' come
        // back to back.
        UJC.controller.canvas.keyPressed('2');
        UJC.controller.canvas.keyPressed('2');    // 'a', 'b': Blue
        AppHarness.key(-5);
        assertEquals("Blue", colour.getSelectedItem());
        // The drop-down is opened again for a single press of 4.
        AppHarness.key(-5);
        AppHarness.key('4');                      // 'g': Green
        AppHarness.key(-5);
        assertEquals("Green", colour.getSelectedItem());
    }

    @Test
    public void aRadioGroupKeepsOneChoice() throws Exception {
        openForm();
        String[] sizes = {"Small", "Medium", "Large"};
        for (String pick : new String[] {"Small", "Large"}) {
            // All radio options share the id size, so the content picks the option.
            focus("size", pick);
            AppHarness.key(-5);
            StringBuffer marks = new StringBuffer();
            for (String s : sizes) {
                // Each option is checked after the pick, adding its text when ticked and a dash
                // otherwise.
                marks.append(((CheckBoxItem) focus("size", s)).checked ? s : "-");
            }
            // After Large is picked, Small is no longer checked, so only one option is ticked at a
            // time.
            assertEquals(pick.equals("Small") ? "Small--" : "--Large", marks.toString());
        }
    }

    @Test
    public void theDatePickerChangesMonthByItsTitleRowAndKeepsItsLimits() throws Exception {
        openForm();
        TextField visit = (TextField) focus("visit", null);
        String today = visit.getText();
        AppHarness.key(-5);
        // FIRE on the date field opens the picker as a sub view of the canvas.
        assertTrue(BrowserCanvas.inSubView);
        assertEquals("Mo Su", DatePicker.DAY_NAMES[0] + " " + DatePicker.DAY_NAMES[6]);   // msg.dayLabels, Monday first
        // A y half a line below the header falls in the picker's title row.
        int y = UJC.currentStyle.headerHeight + UJC.currentStyle.defaultFont.getHeight() / 2;
        UJC.controller.canvas.pointerPressed(BrowserCanvas.screenWidth / 2 + 4, y);
        UJC.controller.canvas.pointerReleased(BrowserCanvas.screenWidth / 2 + 4, y);   // right of the title: next month
        AppHarness.key(-5);
        java.util.Calendar c = java.util.Calendar.getInstance();
        // today is dd/mm/yyyy, and one month is added to its month.
        c.set(Integer.parseInt(today.substring(6)), Integer.parseInt(today.substring(3, 5)) - 1, 1);
        c.add(java.util.Calendar.MONTH, 1);
        // The day is cut to the next month's length; for example, today 31/05 expects 30/06.
        int day = Math.min(Integer.parseInt(today.substring(0, 2)), c.getActualMaximum(5));
        assertEquals(String.format("%02d/%02d/%d", day, c.get(2) + 1, c.get(1)), visit.getText());
        // min and max dates: a selection outside is put on the bound; day and week moves stop there
        DatePicker picker = new DatePicker("30/06/2026", "20/06/2026", "10/06/2026");
        assertEquals("20/06/2026", picker.getDateText());
        // Two moves are refused at the latest date, and the other two take 20/06 to 12/06, eight
        // days earlier.
        assertTrue(!picker.handleKey(5) && !picker.handleKey(4 + 2) && picker.handleKey(1) && picker.handleKey(2));
        assertEquals("12/06/2026", picker.getDateText());
        // handleKey(2) steps one day, as the two steps from 12/06 to 10/06 show, so handleKey(1)
        // above stepped seven. Here seven back would pass 10/06 and is refused, and a third day
        // step is refused at the bound.
        assertTrue(!picker.handleKey(1) && picker.handleKey(2) && picker.handleKey(2) && !picker.handleKey(2));
        assertEquals("10/06/2026", picker.getDateText());
    }

    static void tap(int x, int y) {
        UJC.controller.canvas.pointerPressed(x, y);
        UJC.controller.canvas.pointerReleased(x, y);
    }

    @Test
    public void theDatePickerSkipsEmptyCellsEndsAMonthChangeOnTheMonthsLastDayAndGreysDaysPastItsBounds() throws Exception {
        openForm();
        TextField visit = (TextField) focus("visit", null);
        AppHarness.key(-5);
        DatePicker picker = visit.datePicker;
        // cellWidth and rowHeight are private, so they are read by reflection to place taps on
        // grid cells.
        int[] size = new int[2];
        for (int i = 0; i < 2; i++) {
            java.lang.reflect.Field f = DatePicker.class.getDeclaredField(i == 0 ? "cellWidth" : "rowHeight");
            f.setAccessible(true);
            size[i] = f.getInt(picker);
        }
        // The day grid starts two rows below the header, and title is a y inside the title row.
        int grid = UJC.currentStyle.headerHeight + 2 * size[1], title = UJC.currentStyle.headerHeight + 2;
        for (int side = -1; side < 2; side += 2) {
            // Days advance until the 31st, so each round starts in a 31-day month.
            while (!picker.getDateText().startsWith("31")) {
                UJC.controller.canvas.keyPressed(-4);                   // a day later
            }
            String day31 = picker.getDateText();
            java.util.Calendar c = java.util.Calendar.getInstance();
            c.set(Integer.parseInt(day31.substring(6)), Integer.parseInt(day31.substring(3, 5)) - 1, 1);
            // The 1st sits at cell first, so cell 0 is empty when first is above 0. When first is
            // 0, the 31st is cell 30 and cell 31 is empty. For example, first 3 taps cell 0, and
            // first 0 taps cell 31, in row 4 and column 3.
            int first = c.get(java.util.Calendar.DAY_OF_WEEK) - 1, cell = first > 0 ? 0 : first + 31;   // before the 1st or after the 31st
            tap(cell % 7 * size[0] + size[0] / 2, grid + cell / 7 * size[1] + size[1] / 2);
            assertEquals(day31, picker.getDateText());                  // an empty cell selects nothing
            c.add(java.util.Calendar.MONTH, side);
            // side -1 taps left of the title's centre for the month before, and +1 taps right of
            // it for the month after.
            tap(BrowserCanvas.screenWidth / 2 + side * 4, title);       // the month before, then after
            // From the 31st, a month change lands on the new month's last day; for example, back
            // from 31/03 gives 28/02 or 29/02.
            assertEquals(String.format("%02d/%02d/%d", c.getActualMaximum(5), c.get(2) + 1, c.get(1)), picker.getDateText());
        }
        AppHarness.key(-5);                                             // taken: the picker closes
        // no month before the earliest's January nor after the latest's December
        DatePicker first = new DatePicker("15/01/2026", null, "10/01/2026"), last = new DatePicker("15/12/2026", "20/12/2026", null);
        // An earliest date in January blocks a month back and a latest date in December blocks a
        // month forward, so both keys are refused and the dates stay.
        assertTrue(!first.handleKey(3) && !last.handleKey(4));
        assertEquals("15/01/2026 15/12/2026", first.getDateText() + " " + last.getDateText());
        DatePicker june = new DatePicker("15/06/2026", "01/06/2026", null);   // on the latest, a 1st: later days greyed
        final StringBuffer colours = new StringBuffer();
        june.computeSizes();
        // The Graphics keeps the last colour set, and for each drawn string that is exactly 1 or
        // 2, it appends + or - according to whether that colour is the style's disabled colour.
        june.paint(new javax.microedition.lcdui.Graphics() {
            int colour;
            public void setClip(int x, int y, int w, int h) { }
            public void translate(int x, int y) { }
            public void fillRect(int x, int y, int w, int h) { }
            public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) { }
            public void setFont(javax.microedition.lcdui.Font font) { }
            public void setColor(int rgb) { colour = rgb; }
            public void drawString(String s, int x, int y, int anchor) {
                colours.append(s.matches("[12]") ? s + (colour == UJC.currentStyle.disabledColor ? "-" : "+") : "");
            }
        });
        // Day 1 is drawn in a normal colour and day 2 is greyed, since 2 lies past the latest
        // date, 01/06.
        assertEquals("1+2-", colours.toString());
    }
}
