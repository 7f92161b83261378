/**
 * Marks every type in this package as non-null unless annotated nullable.
 */
@NullMarked
package net.brataza.mailBox.configuration;

import org.jspecify.annotations.NullMarked;
