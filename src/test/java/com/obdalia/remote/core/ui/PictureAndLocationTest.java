/*
 * Drives the app's screens through UiTestCase to check picking pictures and the location prompt.
 * galleryPicture builds a large noise PNG and serves it from the shadow content resolver under a
 * Uri. pick answers the recorded chooser request with that Uri, so each picture test clicks an
 * image, lets the app run, then calls pick. The tests then check the drawable on screen and what
 * reached the test backend or the stored Delegation. The last test shows the location dialog
 * directly and checks that its checkbox updates the stored preference and that its positive button
 * requests the location settings screen.
 */
package com.obdalia.remote.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.obdalia.remote.UiTestCase;
import com.obdalia.remote.core.R;
import com.obdalia.remote.core.model.Delegation;
import com.obdalia.remote.core.service.IMADocument;
import com.obdalia.remote.core.service.IMAService;
import com.obdalia.remote.core.ui.common.picture.PicturePickerController;
import com.obdalia.remote.core.ui.home.HomeActivity;
import com.obdalia.remote.core.ui.panel.PanelDetailsActivity;
import com.obdalia.remote.core.ui.utils.LocationUtils;

import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

public class PictureAndLocationTest extends UiTestCase {

    /** A photo the gallery hands back as a content Uri: 1600 x 1200 of noise, far over 63 kB. */
    private Uri galleryPicture() throws Exception {
        return galleryPicture(Uri.parse("content://media/external/images/media/42"));
    }

    /** The same photo, found at the given Uri. */
    private Uri galleryPicture(Uri uri) throws Exception {
        BufferedImage image = new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB);
        // A fixed seed gives the same pixels on every run, and random pixels leave the PNG little
        // to compress, which keeps its size well above the upload limit checked later.
        Random random = new Random(7);
        for (int x = 0; x < 1600; x++) {
            for (int y = 0; y < 1200; y++) {
                image.setRGB(x, y, random.nextInt());
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        final byte[] bytes = png.toByteArray();
        // The supplier builds a fresh stream over the same bytes each time the Uri is opened, so
        // the app can read the picture more than once.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        return uri;
    }

    private void pick(Uri picture) {
        // The first recorded system request must be the chooser. Only the low 16 bits of the two
        // request codes are compared, so any bits set above them are ignored.
        assertEquals(Intent.ACTION_CHOOSER, systemRequests.get(0).intent.getAction());
        assertEquals(PicturePickerController.REQUEST_CODE & 0xffff, systemRequests.get(0).requestCode & 0xffff);
        // RESULT_OK with the Uri as data is the answer a gallery gives for a picked image.
        answerSystemRequest(Activity.RESULT_OK, new Intent().setData(picture));
    }

    private Drawable drawableOf(int id) {
        return ((ImageView) screen().findViewById(id)).getDrawable();
    }

    @Test
    public void aPickedAvatarIsShownAndSentAsASmallJpeg() throws Exception {
        signUp("Jean", "Dupont", "jean");
        launch(HomeActivity.makeIntent(app, IMAService.getInstance().getDocument()));
        runApp(200);
        Drawable placeholder = drawableOf(R.id.picture);

        click(R.id.picture);
        runApp(50);
        // Cancelling the chooser must leave the placeholder in place and send no account update.
        answerSystemRequest(Activity.RESULT_CANCELED, null);
        runApp(200);
        assertEquals(placeholder, drawableOf(R.id.picture));
        assertFalse(backend.requests().contains("PUT /api/1.0/accounts/me/"));

        click(R.id.picture);
        runApp(50);
        pick(galleryPicture());
        // The new drawable is checked before any wait on the backend, so the picture must show up
        // without waiting for the upload.
        assertNotEquals(placeholder, drawableOf(R.id.picture));
        runAppUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return backend.avatar("jean") != null;
            }
        });
        byte[] avatar = backend.avatar("jean");
        // 63 * 1024 = 64512 bytes is the largest avatar accepted here, and an empty body fails the
        // check too.
        assertTrue(avatar.length > 0 && avatar.length <= 63 * 1024);
    }

    @Test
    public void aPickedPanelPictureIsShownAndKept() throws Exception {
        signUp("Jean", "Dupont", "jean");
        IMADocument document = IMAService.getInstance().getDocument();
        String token = backend.addDelegation(backend.addPanel("Paul", "Leroy", "12", "rue des Lilas", "75011", "Paris", false, "full_off", false), true, 100);
        await(document.redeemDelegation(token));
        await(document.listDelegation());
        launch(PanelDetailsActivity.makeIntent(app, document, token));
        runApp(200);
        // getCreatedFromResId tells which resource the shadow drawable was loaded from, so this
        // checks that the house placeholder shows before any pick.
        assertEquals(R.drawable.img_placeholder_house_193x110, shadowOf(drawableOf(R.id.panel_image)).getCreatedFromResId());

        click(R.id.panel_image);
        runApp(50);
        Uri picture = galleryPicture();
        pick(picture);
        runApp(100);
        assertNotEquals(R.drawable.img_placeholder_house_193x110, shadowOf(drawableOf(R.id.panel_image)).getCreatedFromResId());
        // The saved value is the picked Uri itself, read from the delegation found by its token.
        assertEquals(picture, Delegation.getDelegationFromToken(document.getManagedObjectContext(), token).getPictureUri());

        // A photo taken while the screen is recreated is kept too.
        click(R.id.panel_image);
        runApp(50);
        // The camera intent is the chooser's first initial intent. The Uri it names under
        // EXTRA_OUTPUT is where the photo would be written, so the test serves the picture there.
        Intent camera = (Intent) systemRequests.get(0).intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri photo = galleryPicture((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        recreate();
        // The camera answers with no data, so the saved Uri can only be the EXTRA_OUTPUT one,
        // which the activity has to hold across the recreation.
        answerSystemRequest(Activity.RESULT_OK, null);
        runApp(100);
        assertEquals(photo, Delegation.getDelegationFromToken(document.getManagedObjectContext(), token).getPictureUri());
    }

    @Test
    public void theLocationPromptKeepsItsBoxAndOpensTheSettings() throws Exception {
        launch(new Intent(app, TransientActivity.class));
        // Before any click, asking again is on by default.
        assertTrue(LocationUtils.isLocationUserAskAgainChecked(app));
        AlertDialog dialog = LocationUtils.getAlertToEnableLocation(screen());
        dialog.show();
        assertTrue(visibleTexts().contains(app.getString(R.string.localisation_not_enabled_content)));
        CheckBox box = dialog.findViewById(R.id.checkBox);
        box.performClick();
        // Each click toggles the box, and the stored preference follows it both ways.
        assertEquals(box.isChecked(), LocationUtils.isLocationUserAskAgainChecked(app));
        box.performClick();
        assertEquals(box.isChecked(), LocationUtils.isLocationUserAskAgainChecked(app));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runApp(50);
        assertFalse(dialog.isShowing());
        // The positive button dismisses the dialog and requests the system location settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, systemRequests.get(0).intent.getAction());
    }
}
