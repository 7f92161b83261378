@NullMarked
package net.brataza.mailbox.api.query;

import org.jspecify.annotations.NullMarked;
