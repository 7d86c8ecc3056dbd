/*
 * Gives screen classes one base whose proxy getters forward to the current controller held by
 * Profile, resolving it on every call. Two lazily created inner helpers build on those proxies and
 * on the shared layout finder. AboutHelper fills the about layout, wires its buttons and routes
 * back presses to Profile. ShareHelper shares text or a screenshot of a view, optionally adding a
 * randomly picked signature. Screenshot sharing runs on timers: the signature is inflated into the
 * layout at once, capture starts 250 ms later once write storage permission is granted, and the
 * signature is removed after 1000 ms.
 */
package core.ui;

import android.Manifest;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.garvinor.core.R;

import core.preferences.PreferencesManager;
import core.ui.dialog.ConfirmDialog;
import core.ui.dialog.DialogBuilder;
import core.ui.dialog.ListDialog;
import core.ui.dialog.ProgressHelper;
import core.util.ScreenshotSharer;

import java.util.Calendar;
import java.util.Random;

public abstract class BaseFragment {
    private ShareHelper shareHelper;

    /**
     * Used by both helpers for view lookups; if its constructor throws, the exception is swallowed
     * and this stays null.
     */
    public ViewFinder layout;
    private AboutHelper aboutHelper;

    //<editor-fold desc="Construtor">
    public BaseFragment() {
        try {
            layout = new ViewFinder();
        } catch (Exception ignore) {
        }
    }
    //</editor-fold>

    //<editor-fold desc="Métodos auxiliares (proxy)">
    protected BaseController getAppContext() {
        // Each proxy asks Profile for its current content on every call and caches nothing, so
        // after Profile switches content these reach the new controller.
        return Profile.getInstance().getContent();
    }

    protected PreferencesManager getPreferences() {
        return Profile.getInstance().getContent().getStore();
    }

    protected Activity getActivity() {
        return Profile.getInstance().getContent().getActivity();
    }

    protected MenuController getOptionsMenu() {
        return Profile.getInstance().getContent().getOptionsMenu();
    }

    protected String getVersion() {
        return Profile.getInstance().getContent().getVersionName();
    }

    protected ActionBarHelper getActionBar() {
        return Profile.getInstance().getContent().getActionBarHelper();
    }

    protected ConfirmDialog getConfirmDialog() {
        return Profile.getInstance().getContent().newConfirmDialog();
    }

    protected DialogBuilder getDialogBuilder() {
        return Profile.getInstance().getContent().newDialogBuilder();
    }

    protected ProgressHelper getProgress() {
        return Profile.getInstance().getContent().getProgressHelper();
    }

    protected Resources getResources() {
        return Profile.getInstance().getContent().getResources();
    }

    protected ToastHelper getToast() {
        return Profile.getInstance().getContent().newToastHelper();
    }

    protected KeyboardHelper getKeyboard() {
        return Profile.getInstance().getContent().newKeyboardHelper();
    }

    protected AppNotification getNotification() {
        return Profile.getInstance().getContent().getNotification();
    }

    /**
     * Returns this so that screen setup can be chained with setBackListener and other calls.
     */
    protected BaseFragment setLayout(int resource) {
        // showAbout calls this before any lookup through layout, so those lookups run against the
        // newly set screen.
        Profile.getInstance().getContent().setContentView(resource);
        return this;
    }

    protected BaseFragment setBackListener(BaseController.Callback callback) {
        getAppContext().setBackListener(callback);
        return this;
    }

    /**
     * Created once per fragment and reused, so a setWithSignature choice stays in effect for later
     * shares from this fragment.
     */
    protected ShareHelper getShareHelper() {
        if (shareHelper == null) {
            shareHelper = new ShareHelper();
        }
        return shareHelper;
    }

    protected AboutHelper getAboutHelper() {
        if (aboutHelper == null) {
            aboutHelper = new AboutHelper();
        }
        return aboutHelper;
    }
    //</editor-fold>

    //<editor-fold desc="Gerenciador auxiliar da tela 'Sobre'">
    protected class AboutHelper {
        //<editor-fold desc="Métodos auxiliares">
        private Bitmap createScaledLogo() {
            // Scales the launcher icon by 1.3 with filtering, rounding each side; a 48 × 48 px
            // bitmap becomes 62 × 62.
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
            return Bitmap.createScaledBitmap(bitmap, (int) Math.round(bitmap.getWidth() * 1.3), (int) Math.round(bitmap.getHeight() * 1.3), true);
        }
        //</editor-fold>

        protected void showAbout() {
            setLayout(R.layout.core_screen_about);
            getActionBar().setTitle(R.string.coreActionAbout).setHomeAsUp(true);
            // collapse marks every menu item hidden and drops per-item requests; invalidate asks
            // the activity to prepare its menu again so that takes effect.
            getOptionsMenu().collapse().invalidate();
            setBackListener(new BaseController.Callback() {
                @Override
                public void onBack(Object sender) {
                    Profile.getInstance().back();
                }
            });

            layout.imageView(R.id.imageView1)
                    .setImageBitmap(createScaledLogo());

            layout.textView(R.id.textView1)
                    .setText(getResources().getString(R.string.coreAboutVersion, getVersion()));

            // The year is read from the device clock each time the screen is shown.
            layout.textView(R.id.textView2)
                    .setText(getResources().getString(R.string.coreAboutYear, Calendar.getInstance().get(Calendar.YEAR)));

            layout.button(R.id.button1)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Profile.getInstance().getContent().openMarketPage();
                        }
                    });

            layout.button(R.id.button2)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Profile.getInstance().getContent().openDeveloperPage(getResources().getString(R.string.appDeveloperName));
                        }
                    });

            layout.button(R.id.button3)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getShareHelper().shareApp();
                        }
                    });
        }
    }
    //</editor-fold>

    //<editor-fold desc="Classes auxiliares">
    public interface ActionCallback {
        void onAction();
    }

    /**
     * Gerenciador auxiliar de compartilhamento de conteúdo
     */
    public class ShareHelper {
        //<editor-fold desc="Atributos">
        private final int rootId = R.id.coreViewGroupRoot;
        private boolean withSignature;
        private View signatureView;
        //</editor-fold>

        //<editor-fold desc="Construtor">
        protected ShareHelper() {
            // The signature is on by default; setWithSignature(false) turns it off for both
            // shareText and shareView.
            setWithSignature(true);
        }
        //</editor-fold>

        //<editor-fold desc="Métodos principais">
        public void shareApp() {
            // Shares a fixed invitation built from the app name and URL; unlike shareText it never
            // appends a signature.
            new ScreenshotSharer()
                    .setTitleResource(R.string.coreShareFriendTitle)
                    .setSubject(
                            getResources().getString(R.string.coreShareFriendSubject,
                                    getResources().getString(R.string.appName))
                    )
                    .setText(
                            getResources().getString(R.string.coreShareFriendText,
                                    getResources().getString(R.string.appName),
                                    getResources().getString(R.string.appUrl))
                    )
                    .shareText();
        }

        /**
         * The text is shared as the message body; the title resource is resolved to the subject
         * text.
         */
        public void shareTextWithTitle(String text, int titleId) {
            shareText(getResources().getString(titleId), text);
        }

        private String buildSignatureText() {
            // Each candidate is formatted with a name and a URL. showSignature splits the chosen
            // text on " -> " and reads both halves, so each candidate must contain that separator
            // or data[1] is out of range.
            String[] items = new String[]{
                    getResources().getString(R.string.coreShareSignature1, getResources().getString(R.string.appName), getResources().getString(R.string.appUrl)),
                    getResources().getString(R.string.coreShareSignature2, getResources().getString(R.string.appDeveloperName), getResources().getString(R.string.appDeveloperUrl))
            };

            Random random = new Random();
            // nextInt(2) returns 0 or 1 with equal chance, so successive shares may carry
            // different signatures.
            int index = random.nextInt(items.length);
            return items[index];
        }

        public void shareText(String subject, String content) {
            String text = content;
            //se tiver assinatura, insere aqui
            if (hasSignature()) {
                // Example: content "Hi" becomes "Hi", a newline, "-", a newline, then one of the
                // two signatures.
                text = new StringBuilder(content)
                        .append("\n").append("-").append("\n")
                        .append(buildSignatureText())
                        .toString();
            }

            new ScreenshotSharer()
                    .setTitleResource(R.string.coreShareTitle)
                    .setSubject(subject)
                    .setText(text)
                    .shareText();
        }

        /**
         * Clears first so repeated shares never stack signatures, then returns with only a log
         * warning when the current layout has no signature group.
         */
        protected void showSignature() {
            //limpa o layout antes de mais nada..
            clearSignature();

            if (!layout.has(R.id.coreViewGroupSignature)) {
                Log.w("Fragment.Share", "viewGroup de assinatura não encontrado");
                return;
            }

            // With a non-null root, inflate attaches the new views to the signature group and
            // returns that group, which is then wrapped for the lookups below.
            View signatureLayout = LayoutInflater.from(getActivity()).inflate(R.layout.core_fragment_signature, layout.viewGroup(R.id.coreViewGroupSignature));

            String[] data = buildSignatureText().split(" -> ");

            ViewFinder signatureLayoutWrap = new ViewFinder().withRoot(signatureLayout).setRetainRoot(true);

            signatureLayoutWrap.textView(R.id.textView1)
                    .setText(data[0]);
            signatureLayoutWrap.textView(R.id.textView2)
                    .setText(data[1]);

            signatureLayoutWrap.imageView(R.id.imageView1)
                    .setImageBitmap(createScaledIcon());
        }

        private void clearSignature() {
            if (!layout.has(R.id.coreViewGroupSignature)) {
                return;
            }

            layout.viewGroup(R.id.coreViewGroupSignature).removeAllViews();
        }

        /**
         * Each callback runs when the user taps the matching list item; neither is checked for
         * null before being invoked.
         */
        public void showShareOptions(final ActionCallback textAction, final ActionCallback imageAction) {
            new ListDialog()
                    .setTitle(R.string.coreSharePopupTitle)
                    .addItem(R.string.coreSharePopupAsText, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            textAction.onAction();
                        }
                    }).addItem(R.string.coreSharePopupAsImage, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    imageAction.onAction();
                }
            }).show();
        }

        //<editor-fold desc="Compartilhamento de layout base">
        public void shareLayout(ScreenshotSharer.StartListener startCallback, ScreenshotSharer.EndListener endCallback) {
            // Captures the layout's root group; if the lookup yields null, shareView returns
            // without doing anything.
            shareView(layout.view(rootId), startCallback, endCallback);
        }

        /**
         * Timeline: at 0 ms the signature is inflated into the layout, at 250 ms permission is
         * requested and the screenshot is shared on grant, and at 1000 ms the signature is
         * removed. A denial does nothing.
         */
        public void shareView(final View view, final ScreenshotSharer.StartListener startCallback, final ScreenshotSharer.EndListener endCallback) {
            //se não houver conteúdo, fly
            if (view == null) {
                return;
            }

            //toma nota da view (assinatura)
            setSignatureView(view);

            //insere a assinatura na view
            if (hasSignature()) {
                showSignature();
            }

            // new Handler() binds to the calling thread's Looper, so this method must run on a
            // thread that has one, such as the UI thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Profile.getInstance().requestPermissions(new Profile.PermissionCallback() {
                        @Override
                        public void onGranted() {
                            try {
                                new ScreenshotSharer()
                                        .setTitleResource(R.string.coreShareImageTitle)
                                        .setView(view)
                                        .setListeners(startCallback, endCallback)
                                        .shareScreenshot();
                            } catch (Exception ex) {
                                // Failures while capturing or sharing are printed and otherwise
                                // dropped.
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        public void onDenied() {
                            //silently
                        }
                    }, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
            }, 250);

            //limpa a assinatura da view
            if (hasSignature()) {
                // Scheduled independently of the permission result, so the signature is removed at
                // 1000 ms whether or not a screenshot was taken.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        clearSignature();
                    }
                }, 1000);
            }
        }
        //</editor-fold>

        //<editor-fold desc="Métodos auxiliares">
        private Bitmap createScaledIcon() {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
            // Scales by 0.416 with rounding; a 48 px side becomes 20 px (19.968 rounded).
            return Bitmap.createScaledBitmap(bitmap, (int) Math.round(bitmap.getWidth() * 0.416), (int) Math.round(bitmap.getHeight() * 0.416), true);
        }
        //</editor-fold>

        //<editor-fold desc="Getters e setters">
        private boolean hasSignature() {
            return withSignature;
        }

        protected ShareHelper setWithSignature(boolean flag) {
            withSignature = flag;
            return this;
        }

        private void setSignatureView(View view) {
            signatureView = view;
        }
        //</editor-fold>
    }
    //</editor-fold>
}
