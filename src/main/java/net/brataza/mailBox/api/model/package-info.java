@NullMarked
package net.brataza.mailbox.api.model;

import org.jspecify.annotations.NullMarked;
