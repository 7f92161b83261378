@NullMarked
package net.brataza.mailBox.database;

import org.jspecify.annotations.NullMarked;
