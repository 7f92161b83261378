/**
 * Makes every type in the mail package non-null by default under JSpecify.
 */
@NullMarked
package net.brataza.mailBox.mail;

import org.jspecify.annotations.NullMarked;
