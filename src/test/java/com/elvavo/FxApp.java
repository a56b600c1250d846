package com.elvavo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Lance PhotoMapper comme {@code mvn javafx:run} (PhotoMapperApp, user.home dans un dossier
 * temporaire) et pilote la fenêtre sur le thread FX. Une seule application par JVM de test.
 */
final class FxApp {

    static Path home;
    static Stage stage;
    static WebEngine engine;

    private FxApp() {}

    /** Démarre l'application et attend que la carte ait reçu son pont Java. */
    static void launch(String... args) throws Exception {
        // user.home must point at the temporary folder before launch so the application's
        // .photomapper data lands there.
        home = Files.createTempDirectory("photomapper-home");
        System.setProperty("user.home", home.toString());
        // Application.launch blocks until the application exits and may be called only once per
        // JVM. It therefore runs on its own daemon thread, which does not keep the JVM alive.
        Thread launcher = new Thread(() -> Application.launch(PhotoMapperApp.class, args));
        launcher.setDaemon(true);
        launcher.start();
        stage = waitFor(() -> Window.getWindows().stream()
                .filter(w -> w instanceof Stage s && "PhotoMapper".equals(s.getTitle()))
                .map(w -> (Stage) w).findFirst().orElse(null));
        engine = fx(() -> ((WebView) node("mapWebView")).getEngine());
        // The map counts as ready once the page exposes the controller's bridge as
        // window.javaCallback.
        waitFor(() -> engine.executeScript("window.javaCallback") instanceof MainController.JSBridge);
    }

    /** Exécute sur le thread FX et rend le résultat. */
    static <T> T fx(Callable<T> task) throws Exception {
        // When already on the FX thread, the task runs directly. Queuing it and waiting would
        // block the very thread that must run it, until the 20 s timeout.
        if (Platform.isFxApplicationThread()) return task.call();
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            // Throwable is caught so that failed assertions inside the task reach the caller,
            // wrapped in an ExecutionException.
            try { result.complete(task.call()); } catch (Throwable t) { result.completeExceptionally(t); }
        });
        return result.get(20, TimeUnit.SECONDS);
    }

    /** Attend (20 s au plus) que la condition, lue sur le thread FX, rende autre chose que null ou false. */
    static <T> T waitFor(Callable<T> condition) throws Exception {
        // The deadline is checked after each try, so the condition is always evaluated at least
        // once. An exception thrown by the condition ends the wait at once instead of being
        // retried.
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            T value = fx(condition);
            // Any value other than null or FALSE ends the wait and is returned, so a found window
            // or node can be used directly.
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            if (System.currentTimeMillis() > end) throw new AssertionError("délai dépassé");
            Thread.sleep(50);
        }
    }

    /** Un appel sur la base de l'application. */
    interface DatabaseCall<T> {
        T on(PhotoDatabase db) throws Exception;
    }

    /** Ouvre la base de l'application par une seconde connexion, le temps d'un appel. */
    static <T> T database(DatabaseCall<T> call) throws Exception {
        // This is a second connection to the application's database file, closed even when the
        // call throws.
        PhotoDatabase db = new PhotoDatabase(home.resolve(".photomapper/photomapper.db").toFile());
        try { return call.on(db); } finally { db.close(); }
    }

    @SuppressWarnings("unchecked")
    static <T extends Node> T node(String id) {
        // The lookup gives null when no node has this id; the unchecked cast fails only where the
        // caller uses the result.
        return (T) stage.getScene().lookup("#" + id);
    }

    static Object js(String script) throws Exception {
        return fx(() -> engine.executeScript(script));
    }

    static int pinCount() throws Exception {
        // JavaScript numbers may arrive as Integer or Double, hence the cast to Number.
        return ((Number) js("pins.length")).intValue();
    }

    static MainController.JSBridge bridge() throws Exception {
        return (MainController.JSBridge) js("window.javaCallback");
    }

    /**
     * Appelle, sur le thread FX, la méthode privée du contrôleur à laquelle un sélecteur natif
     * (fichiers ou dossier) remet son choix.
     */
    static void hand(String method, Class<?> type, Object chosen) throws Exception {
        Object controller = controller();
        // getDeclaredMethod needs the exact declared parameter type, such as List.class or
        // File.class.
        Method m = MainController.class.getDeclaredMethod(method, type);
        m.setAccessible(true);
        fx(() -> m.invoke(controller, chosen));
    }

    /** Le contrôleur que FXMLLoader a joint à la fenêtre, atteint par le pont qu'il a remis à la carte. */
    static MainController controller() throws Exception {
        MainController.JSBridge bridge = bridge();
        // JSBridge is an inner class of MainController; this$0 holds its enclosing controller
        // instance.
        Field outer = bridge.getClass().getDeclaredField("this$0");
        outer.setAccessible(true);
        return (MainController) outer.get(bridge);
    }
}
