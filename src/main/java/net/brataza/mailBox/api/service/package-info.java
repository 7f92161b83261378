@NullMarked
package net.brataza.mailbox.api.service;

import org.jspecify.annotations.NullMarked;
