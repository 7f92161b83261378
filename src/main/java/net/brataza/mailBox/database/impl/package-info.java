@NullMarked
package net.brataza.mailBox.database.impl;

import org.jspecify.annotations.NullMarked;
