/*
 * Drives the template and user services of ServiceFixture through whole lifecycles, checking the
 * values they return and, through failure, the error text of refused calls. The template test
 * creates a template, shows that a second one with the same subject is refused, updates it twice,
 * sends it to bob, claims its attachment and then deletes it, so each step depends on the state
 * the step before left. The user test registers a plugin user and checks lookup by display name,
 * refusal of a duplicate, and that mail it sends keeps a PluginUser sender.
 */
package net.brataza.mailBox.service;

import static org.bukkit.Material.BREAD;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Optional;

import net.brataza.mailBox.mail.MailTemplateImpl;
import net.brataza.mailbox.api.model.Mail;
import net.brataza.mailbox.api.model.MailMetadataKeys;
import net.brataza.mailbox.api.model.MailTemplate;
import net.brataza.mailbox.api.model.MailUser;
import net.brataza.mailbox.api.model.PluginUser;
import net.kyori.adventure.key.Key;
import org.junit.jupiter.api.Test;

class TemplateAndUserServiceTest extends ServiceFixture {
    /**
     * Lies outside the reserved mailbox namespace, so templates accept it, and its value is
     * expected on every mail sent from the template.
     */
    private static final Key KIND = Key.key("shop", "kind");

    @Test
    void templatesCreateUpdateSendAndDelete() {
        final MailTemplate template = await(this.templates.create(b -> b.subject("Welcome").content("Hello").addAttachment(item(BREAD, 3)).putMetadata(KIND, "welcome")));
        // The second create differs only in content, yet it is refused because the subject Welcome
        // is already taken; the message names that subject.
        assertEquals("Template already exists: Welcome", failure(this.templates.create(b -> b.subject("Welcome").content("Again"))));
        // The edit goes through a new MailTemplateImpl built from the created one, and
        // findBySubject shows the change only after update.
        final MailTemplateImpl edited = new MailTemplateImpl((MailTemplateImpl) template);
        edited.setContent("Hello again");
        await(this.templates.update(edited));
        assertEquals("Hello again", await(this.templates.findBySubject("Welcome")).orElseThrow().content());
        // Another implementation of the api's MailTemplate updates the stored template, under its id.
        final MailTemplate foreign = (MailTemplate) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {MailTemplate.class},
            (proxy, method, args) -> method.getName().equals("content") ? "Hello at last" : method.invoke(edited, args));
        // The proxy answers content with its own text and forwards every other call, id included,
        // to edited, so update must accept a MailTemplate that is not a MailTemplateImpl and keep
        // the existing id.
        assertEquals(template.id(), await(this.templates.update(foreign)).id());

        // Sending uses the latest stored state, so the mail must carry the proxy's content and not
        // the text of the created or copied template.
        final Mail mail = stored(await(this.templates.sendTemplate(template.id(), this.bobUser)).id());
        // Template mail is sent by the system user.
        assertEquals(List.of("Welcome", "Hello at last", this.users.systemUser().id()), List.of(mail.subject(), mail.content(), mail.sender().id()));
        // Sent mail is tagged with source template and the template id as text, and the template's
        // own KIND entry is carried over beside these reserved keys.
        assertEquals(List.of(Optional.of("template"), Optional.of(template.id().toString()), Optional.of("welcome")), List.of(mail.metadata().getString(MailMetadataKeys.SOURCE),
            mail.metadata().getString(MailMetadataKeys.TEMPLATE_ID), mail.metadata().getString(KIND)));
        // The mail's attachment gets a fresh id, distinct from the one the template keeps.
        assertNotEquals(edited.attachmentsInternal().getFirst().getId(), mail.attachments().getFirst().id());
        // Claiming by the mail's attachment id succeeds and puts the template's 3 bread into bob's
        // inventory.
        assertTrue(await(this.mails.claimAttachment(this.bob, mail.id(), mail.attachments().getFirst().id())));
        assertEquals(3, held(this.bob, BREAD));

        await(this.templates.delete(template.id()));
        // After delete, lookup by id gives an empty Optional rather than failing.
        assertEquals(Optional.empty(), await(this.templates.findById(template.id())));
        // Deleting twice, or sending a deleted template, fails with the same not-found message
        // carrying the id.
        assertEquals("Template not found: " + template.id(), failure(this.templates.delete(template.id())));
        assertEquals("Template not found: " + template.id(), failure(this.templates.sendTemplate(template.id(), this.bobUser)));
    }

    @Test
    void pluginUsersAreRegisteredOnceAndFoundByName() {
        final PluginUser shop = await(this.users.registerPluginUser(this.plugin, "Shop Keeper", null));
        // The key takes the namespace testplugin and the name as MailUser.sanitizeName makes it:
        // Shop Keeper is lowercased and its space becomes an underscore, giving shop_keeper.
        assertEquals(Key.key("testplugin", "shop_keeper"), shop.key());
        // Lookup takes the display name, not the key value, and finds the same id.
        assertEquals(Optional.of(shop.id()), await(this.users.findPluginUser(this.plugin, "Shop Keeper")).map(MailUser::id));
        assertEquals(Optional.empty(), await(this.users.findPluginUser(this.plugin, "Nobody")));
        // Uniqueness is by key, so the error names testplugin:shop_keeper.
        assertEquals("User already exists: testplugin:shop_keeper", failure(this.users.registerPluginUser(this.plugin, "Shop Keeper", null)));
        final Mail mail = send(draft(shop, this.bobUser, "From the shop"));
        // Reading the mail back from storage must give a PluginUser sender, not just a MailUser.
        assertInstanceOf(PluginUser.class, stored(mail.id()).sender());
    }
}
