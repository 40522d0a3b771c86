package com.obdalia.remote.core.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obdalia.remote.AppTestCase;
import com.obdalia.remote.core.model.User;

import org.junit.Test;

public class ServiceTest extends AppTestCase {

    @Test
    public void signUpThenBootstrapReachesTheDashboard() throws Exception {
        assertEquals(IMAService.BootstrapState.Dashboard, signUp("Jean", "Dupont", "jean"));
        assertTrue(IMAService.getInstance().isReady());
        User user = IMAService.getInstance().getDocument().getCurrentUser();
        assertEquals("Jean", user.getFirstName());
        assertEquals("Dupont", backend.userField("jean", "last_name"));
    }
}
