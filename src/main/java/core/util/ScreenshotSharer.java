/*
 * Shares either a picture of a view or a piece of text through the system chooser, after being
 * configured with chained setters. shareScreenshot checks the storage permission, validates the
 * title and view, and ensures a folder under the public Pictures directory that holds a .nomedia
 * marker. It then fires the start listener, and on a Handler it draws the view into a JPEG and
 * opens the chooser 250 ms later, firing the end listener at 500 ms. shareText writes no files,
 * checks no permission, and fires both listeners around a single startActivity call. Listeners
 * receive events whose ViewFinder is rooted at the configured view.
 */
package core.util;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.view.View;

import core.CoreConfig;
import core.CoreException;
import core.ui.Profile;
import core.ui.ViewFinder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * compartilhar uma screenshot de uma view no aplicativo
 */
public class ScreenshotSharer {
    private final String folderName = "garvinor_screenshot";

    /**
     * The name is fixed, so each screenshot overwrites the previous one in the same folder, and
     * nothing here deletes it after sharing.
     */
    private final String fileName = "screenshot.jpg";

    private String title;

    private String subject;

    private String text;

    private View view;

    private File directory;

    private StartListener startListener;

    private EndListener endListener;

    /**
     * captura bitmap
     *
     * @return bitmap
     */
    private Bitmap captureBitmap() {
        View view = getView();
        // ARGB_8888 uses four bytes per pixel, so a 1080 by 1920 view takes about 8.3 MB. A view
        // that has not been laid out yet has zero width or height, which Bitmap.createBitmap
        // rejects with IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * realiza o compartilhamento em background
     *
     * @return this
     */
    public ScreenshotSharer shareScreenshot() {
        // Without the permission only a toast is shown: no listener is notified and the call still
        // returns this.
        if (!hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Profile.getInstance().getContent().newToastHelper().showMessage(
                "Necessária permissão android.permission.WRITE_EXTERNAL_STORAGE. Libere manualmente a permissão de acesso à memória"
            );
        } else {
            if (getTitle() == null) {
                throw new CoreException("title não definido");
            }
            if (getView() == null) {
                throw new CoreException("view não defindia");
            }
            // The folder and the .nomedia marker are set up synchronously, so a CoreException from
            // either reaches the caller before any listener fires.
            prepare();
            // The start listener runs before the delayed capture, so any changes it makes to the
            // view are already in place when the view is drawn.
            notifyStart();
            // new Handler() binds to the calling thread's Looper, so this method must be called
            // from a thread that has one, normally the main thread; without a Looper the
            // constructor throws.
            new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        saveScreenshot();
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("image/jpeg");
                        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(getDirectory(), fileName)));
                        CoreConfig.context.startActivity(
                            Intent.createChooser(
                                share, getTitle()
                            )
                        );
                    }
                }, 250
            );
            // Both runnables go to the same thread's queue, ordered by time, so the end listener
            // runs after the 250 ms capture task has completed.
            new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        notifyEnd();
                    }
                }, 500
            );
        }
        return this;
    }

    /**
     * compartilha texto
     *
     * @return this
     */
    public ScreenshotSharer shareText() {
        if (getTitle() == null) {
            throw new CoreException("title não definido");
        }
        if (getText() == null) {
            throw new CoreException("text não definido");
        }
        // Unlike the screenshot path, both listeners fire synchronously around startActivity, so
        // the end event means the chooser was launched, not that the user picked a target.
        notifyStart();
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, getText());
        // The subject is optional, while the title and text are required and checked above.
        if (getSubject() != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, getSubject());
        }
        intent.setType("text/plain");
        CoreConfig.context.startActivity(Intent.createChooser(intent, getTitle()));
        notifyEnd();
        return this;
    }

    /**
     * prepara compartilhamento
     */
    private void prepare() {
        // The directory must be stored before createNoMedia runs, since that method builds its
        // path from getDirectory.
        setDirectory(getOrCreateFolder());
        createNoMedia();
    }

    /**
     * salva a screenshot
     */
    private void saveScreenshot() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The JPEG is compressed into memory at quality 90 and then written in one call; an
        // existing file with the same name is overwritten.
        captureBitmap().compress(Bitmap.CompressFormat.JPEG, 90, stream);
        File file = new File(getDirectory(), fileName);
        FileOutputStream fos = null;
        try {
            try {
                fos = new FileOutputStream(file);
                fos.write(stream.toByteArray());
            } catch (Exception e) {
                // Any failure opening or writing the file becomes a CoreException with no message;
                // the finally block still closes the stream if it was opened.
                throw new CoreException();
            }
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * retorna diretório de compartilhado
     *
     * @return diretório
     */
    private File getOrCreateFolder() {
        File f = new File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
            folderName
        );
        if (!f.exists()) {
            // The result of mkdirs is not used; the second exists check decides, so a folder that
            // another caller created at the same time still counts as success.
            f.mkdirs();
        }
        if (!f.exists()) {
            throw new CoreException("Sem permissão para criar diretório");
        }
        return f;
    }

    /**
     * cria arquivo que ignora compartilhado por mídia
     */
    private void createNoMedia() {
        // A .nomedia file tells Android's media scanner to skip this folder, which keeps shared
        // screenshots out of gallery apps.
        File nomedia = new File(getDirectory(), ".nomedia");
        if (!nomedia.exists()) {
            try {
                nomedia.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                throw new CoreException();
            }
        }
    }

    /**
     * retorna view
     *
     * @return view
     */
    private View getView() {
        return view;
    }

    /**
     * armazena view
     *
     * @param view view
     */
    public ScreenshotSharer setView(View view) {
        this.view = view;
        return this;
    }

    /**
     * define listeners
     *
     * @param startListener startListener
     * @param endListener   endListener
     * @return this
     */
    public ScreenshotSharer setListeners(StartListener startListener, EndListener endListener) {
        setStartListener(startListener);
        setEndListener(endListener);
        return this;
    }

    /**
     * retorna diretório
     *
     * @return diretório
     */
    private File getDirectory() {
        return directory;
    }

    /**
     * armazena diretório
     *
     * @param value diretório
     */
    private void setDirectory(File value) {
        this.directory = value;
    }

    /**
     * retorna title
     *
     * @return title
     */
    private String getTitle() {
        return title;
    }

    /**
     * armazena title
     *
     * @param value title
     */
    private void storeTitle(String value) {
        this.title = value;
    }

    /**
     * armazena title
     *
     * @param title title
     * @return this
     */
    public ScreenshotSharer setTitle(String title) {
        storeTitle(title);
        return this;
    }

    /**
     * armazena title
     *
     * @param resourceId resourceId
     * @return this
     */
    public ScreenshotSharer setTitleResource(int resourceId) {
        // The resource is resolved through the activity held by Profile's current content, not
        // through CoreConfig.context.
        return setTitle(
            Profile.getInstance().getContent().getActivity().getString(
                resourceId
            )
        );
    }

    /**
     * valida permissão
     *
     * @param permission permission
     * @return boolean
     */
    private boolean hasPermission(String permission) {
        // checkCallingOrSelfPermission grants when either the IPC caller or this app holds the
        // permission.
        return CoreConfig.context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * retorna sujeito
     *
     * @return sujeito
     */
    private String getSubject() {
        return subject;
    }

    /**
     * armazena sujeito
     *
     * @param value sujeito
     */
    private void storeSubject(String value) {
        this.subject = value;
    }

    /**
     * armazena sujeito
     *
     * @param subject sujeito
     * @return this
     */
    public ScreenshotSharer setSubject(String subject) {
        storeSubject(subject);
        return this;
    }

    /**
     * retorna texto
     *
     * @return texto
     */
    private String getText() {
        return text;
    }

    /**
     * armazena texto
     *
     * @param value texto
     */
    private void storeText(String value) {
        this.text = value;
    }

    /**
     * armazena texto
     *
     * @param text texto
     * @return this
     */
    public ScreenshotSharer setText(String text) {
        storeText(text);
        return this;
    }

    /**
     * notifica início de processo
     */
    private void notifyStart() {
        // Each notification builds a fresh event, and when no listener is set the notification is
        // skipped.
        if (getStartListener() != null) {
            getStartListener().onStart(
                ScreenshotSharer.this,
                new StartEvent(ScreenshotSharer.this)
            );
        }
    }

    /**
     * notifica processo concluído
     */
    private void notifyEnd() {
        if (getEndListener() != null) {
            getEndListener().onEnd(
                ScreenshotSharer.this,
                new EndEvent(ScreenshotSharer.this)
            );
        }
    }

    /**
     * retorna startListener
     *
     * @return startListener
     */
    private StartListener getStartListener() {
        return startListener;
    }

    /**
     * armazena startListener
     *
     * @param value startListener
     * @return this
     */
    private ScreenshotSharer setStartListener(StartListener value) {
        this.startListener = value;
        return this;
    }

    /**
     * retorna endListener
     *
     * @return endListener
     */
    private EndListener getEndListener() {
        return endListener;
    }

    /**
     * armazena endListener
     *
     * @param value endListener
     * @return this
     */
    private ScreenshotSharer setEndListener(EndListener value) {
        this.endListener = value;
        return this;
    }

    /**
     * listener para evento de finalização
     */
    public interface EndListener {
        void onEnd(Object sender, EndEvent event);
    }

    /**
     * listener para evento de inicialização
     */
    public interface StartListener {
        void onStart(Object sender, StartEvent event);
    }

    /**
     * carry de evento de inicialização
     */
    public class StartEvent {
        /**
         * This field is public so listeners can read it directly; it is rooted at the sharer's
         * view when one is set.
         */
        public ViewFinder content;

        private ScreenshotSharer sharer;

        /**
         * construtor
         *
         * @param sharer sender
         */
        public StartEvent(ScreenshotSharer sharer) {
            // The sharer must be stored first, because getView below reads through it.
            setSharer(sharer);
            content = new ViewFinder();
            if (getView() != null) {
                content.withRoot(getView()).setRetainRoot(true);
            }
        }

        /**
         * retorna sharer
         *
         * @return sharer
         */
        public ScreenshotSharer getSharer() {
            return sharer;
        }

        /**
         * armazena sharer
         *
         * @param sharer sharer
         */
        private void setSharer(ScreenshotSharer sharer) {
            this.sharer = sharer;
        }

        /**
         * retorna view
         *
         * @return view
         */
        public View getView() {
            return getSharer().getView();
        }
    }

    /**
     * carry de evento de finalização
     */
    public class EndEvent {
        public ViewFinder content;

        private ScreenshotSharer sharer;

        /**
         * construtor
         *
         * @param sharer sender
         */
        public EndEvent(ScreenshotSharer sharer) {
            setSharer(sharer);
            content = new ViewFinder();
            // When no view is set, content stays a ViewFinder with no root; shareText can reach
            // this point with a null view, since it never checks one.
            if (getView() != null) {
                content.withRoot(getView()).setRetainRoot(true);
            }
        }

        /**
         * retorna sharer
         *
         * @return sharer
         */
        public ScreenshotSharer getSharer() {
            return sharer;
        }

        /**
         * armazena sharer
         *
         * @param sharer sharer
         */
        private void setSharer(ScreenshotSharer sharer) {
            this.sharer = sharer;
        }

        /**
         * retorna view
         *
         * @return view
         */
        public View getView() {
            return getSharer().getView();
        }
    }
}
