/*
 * Checks the template screens and sending. A template is created in the list inventory, its fields
 * are edited through numbered slots that open text dialogs, and it is sent by hand or deleted.
 * Automatic sending runs on the server timer and honours a permission, a start time, a once-only
 * rule and a repeat interval. Because the timer runs on ticks, each test advances them and waits
 * before checking who got mail.
 */
package net.brataza.mailBox.console;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.Test;

/** Job 9: the template list and editor, sending a template, and the automatic sending. */
class TemplateJobsTest extends ConsoleFixture {

    /** Creates a template in the list screen and opens its editor. */
    private void createAndEdit(final String subject) {
        // Slot 49 of the list screen leads to the Create template dialog, and slot 0 opens the
        // first template's editor.
        run("join admin", "op admin", "cmd admin mail templates", "slot admin 49");
        assertHas(press("admin", "Create template", "subject=" + subject, "content=Hi"), "[admin] Template created.");
        run("slot admin 0");
    }

    /** Sets an editor field through its text dialog. */
    private void set(final int slot, final String value) {
        run("slot admin " + slot);
        // Quotes keep the spaces in a value, as in the timestamp.
        press("admin", "Submit", "text=\"" + value + "\"");
    }

    @Test
    void createEditSendAndDeleteATemplate() {
        run("join bob");
        createAndEdit("Welcome");
        set(9, "Hello");
        // Slot 9 of the editor set the subject, as the listing now shows.
        assertHas(run("closeinv admin", "inv admin"), "Mail templates", "0: Subject: Hello (book x1)");
        // A right click on the template asks for a recipient and sends to that player.
        run("slot admin 0 right");
        assertHas(press("admin", "Submit", "text=bob"), "[admin] Template Hello sent to bob.", "[bob] You have 1 new mail(s).");
        run("cmd bob mail");
        assertHas(run("dialog bob"), "Hello - System");
        // Slot 8 of the editor deletes the template after a confirm.
        run("slot admin 0", "slot admin 8");
        press("admin", "Submit");
        assertHas(run("inv admin"), "No templates yet.");
    }

    @Test
    void autoSendGoesOnceToHoldersOfThePermissionInsideTheWindow() {
        run("join bob", "join carol", "perm carol vip");
        createAndEdit("Promo");
        // The editor opens again. Slot 5 takes the permission and slot 2 the start time, set a day
        // ahead so the first timer run finds the window closed.
        run("slot admin 0");
        set(5, "vip");
        set(2, LocalDateTime.now().plusDays(1).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        // The timer runs 100 ticks after the start, then every 1200.
        assertLacks(run("closeinv admin", "ticks 100", "wait"), "new mail");
        // Without a start time the window is open.
        run("slot admin 0", "slot admin 2 right", "closeinv admin");
        // On the next timer run only carol, who holds vip, gets the mail.
        final String sent = run("ticks 1200", "wait");
        assertHas(sent, "[carol] You have 1 new mail(s).");
        assertLacks(sent, "[bob]");
        // A later run sends nothing more.
        assertLacks(run("ticks 1200", "wait"), "new mail");
        assertEquals("1", run("papi carol %mailbox_total%"));
        // Once stays once, even when the mail is gone.
        run("cmd console mail admin delete-all carol all");
        assertLacks(run("ticks 1200", "wait"), "new mail");
    }

    @Test
    void autoSendRepeatsAfterTheInterval() throws InterruptedException {
        run("join bob");
        createAndEdit("Daily");
        run("slot admin 0");
        set(4, "1s");
        // Slot 4 set an interval of one second, and the first timer run sends to bob.
        assertHas(run("closeinv admin", "ticks 100", "wait"), "[bob] You have 1 new mail(s).");
        // Waits past the one-second interval before the next timer run.
        Thread.sleep(1100);
        assertHas(run("ticks 1200", "wait"), "[bob] You have 2 new mail(s).");
        final String id = idAfter(run("cmd console mail admin list bob"), "total");
        // Automatic mails carry their source and their interval as metadata; a 1s interval reads
        // 1.
        assertHas(run("cmd console mail admin info " + id), "mailbox:source=template_auto", "mailbox:template_interval=1");
    }
}
