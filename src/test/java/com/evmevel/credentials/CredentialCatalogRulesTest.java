/*
 * Checks CredentialCatalog's static rules against fixed numbers: which first values a filter
 * admits, how a set of bits narrows to one company, and the output level for each behaviour.
 */
package com.evmevel.credentials;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Which cards a reader's filter lets in, and the level each behaviour outputs (job 26). */
class CredentialCatalogRulesTest {
    @Test
    void filterAdmitsItsCompaniesOrAnyWithBitZero() {
        assertTrue(CredentialCatalog.authorized(4, CredentialCatalog.ANY));
        assertTrue(CredentialCatalog.authorized(4, 1 << 4));
        // Value 3 is refused by a filter holding only bit 4, yet admitted by the filter 1.
        assertFalse(CredentialCatalog.authorized(3, 1 << 4));
        assertTrue(CredentialCatalog.authorized(3, 1));
        assertFalse(CredentialCatalog.authorized(7, CredentialCatalog.ANY));
        // Bits 2 and 4 set give 1 << 2; with bit 0 added as well, the result is ANY.
        assertEquals(1 << 2, CredentialCatalog.singleCompany(0b0010100));
        assertEquals(CredentialCatalog.ANY, CredentialCatalog.singleCompany(0b0010101));
    }

    @Test
    void onlyTheStayModesAskForAuthorisation() {
        // Every expected level in these cases is either 15 or 0.
        assertEquals(15, CredentialCatalog.output(0, true, false, 10, 0));
        assertEquals(0, CredentialCatalog.output(0, false, false, 10, 0));
        assertEquals(0, CredentialCatalog.output(1, true, false, 10, 10));
        assertEquals(15, CredentialCatalog.output(2, false, true, 10, 0));
        assertEquals(15, CredentialCatalog.output(3, false, false, 10, 11));
        assertEquals(0, CredentialCatalog.behavior(4));
    }
}
