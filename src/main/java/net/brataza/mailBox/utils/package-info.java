/**
 * Makes every type in this package non-null unless marked nullable.
 */
@NullMarked
package net.brataza.mailBox.utils;

import org.jspecify.annotations.NullMarked;
