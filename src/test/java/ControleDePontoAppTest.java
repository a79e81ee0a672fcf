/*
 * Exercises ControleDePontoApp end to end through its Swing window, checking both the on-screen
 * state and the data files it writes. Each test starts with neither file present, launches the app
 * through main and keeps its tab pane. It then types into fields and clicks buttons, answering any
 * modal dialog from the test thread. Clicks are queued on the event thread, so a dialog they open
 * can be answered by responder while the click is still pending. After each test every frame is
 * disposed, so the next launch is the only displayable one.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Drives the real window as a user does; Surefire runs it in target/dados-teste. */
class ControleDePontoAppTest {
    /**
     * Relative paths resolve against the working directory; the tests expect the app to read and
     * write these same names there.
     */
    private static final Path FUNC = Paths.get("funcionarios.txt");
    private static final Path PONTO = Paths.get("registros_ponto.txt");
    /**
     * Set by abrir to the tab pane of the displayable app frame; null until abrir runs.
     */
    private JTabbedPane abas;

    @BeforeEach
    void limpar() throws Exception {
        // Runs before every test, and is also called mid-test to start over with no employees.
        Files.deleteIfExists(FUNC);
        Files.deleteIfExists(PONTO);
    }

    @AfterEach
    void fechar() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // Disposed frames stop being displayable, which is how abrir skips windows left by an
            // earlier launch.
            for (Frame f : Frame.getFrames()) f.dispose();
        });
    }

    @Test
    void abreComAbasEListaDoArquivo() throws Exception {
        // The blank line is expected to be dropped while the duplicate "Ana" is kept, as the combo
        // assertion shows.
        Files.write(FUNC, List.of("Ana", "", "Bruno", "Ana"));
        abrir();
        assertEquals("Acesso Restrito", abas.getTitleAt(0));
        assertEquals("Registro de Ponto", abas.getTitleAt(1));
        assertEquals(List.of("Ana", "Bruno", "Ana"), itens());
    }

    @Test
    void liberaCadastroSoComASenhaCerta() throws Exception {
        abrir();
        clicar(abas.getComponentAt(0), "Liberar Cadastro (Senha)");
        // The wrong password goes into the input dialog; the dialog that follows is the error
        // message, dismissed with no text.
        responder("errada");
        assertEquals("Senha incorreta. Acesso negado.", responder(null));
        assertEquals("Acesso Restrito", abas.getTitleAt(0));
        liberar();
        assertEquals("Cadastro de Funcionário (Liberado)", abas.getTitleAt(0));
        // botao throws when no such button exists, so this asserts the unlocked tab offers
        // Cadastrar.
        botao(abas.getComponentAt(0), "Cadastrar");
    }

    @Test
    void cadastraNoArquivoENaListaDePonto() throws Exception {
        abrir();
        liberar();
        Component cadastro = abas.getComponentAt(0);
        for (String nome : List.of("Ana", "João")) {
            digitar(cadastro, nome);
            clicar(cadastro, "Cadastrar");
        }
        assertEquals(List.of("Ana", "João"), Files.readAllLines(FUNC));
        assertEquals("Cadastrado: Ana\nCadastrado: João\n", achar(cadastro, JTextArea.class).get(0).getText());
        assertEquals(List.of("Ana", "João"), itens());

        // A single space must be refused as empty, and the file must stay unchanged.
        digitar(cadastro, " ");
        clicar(cadastro, "Cadastrar");
        assertEquals("Nome não pode estar vazio!", responder(null));
        assertEquals(List.of("Ana", "João"), Files.readAllLines(FUNC));
    }

    @Test
    void registraPontoERecusaSemFuncionario() throws Exception {
        Files.write(FUNC, List.of("João"));
        abrir();
        Component ponto = abas.getComponentAt(1);
        digitar(ponto, "01-02-26 08:00");
        // The field is expected to reset to the current time; sampling before and after covers a
        // minute boundary crossed during the click, e.g. 08:59 then 09:00.
        String antes = agora();
        clicar(ponto, "Registrar Ponto");
        assertEquals(List.of("João - 01-02-26 08:00"), Files.readAllLines(PONTO));
        assertEquals("Registrado: João - 01-02-26 08:00\n", achar(ponto, JTextArea.class).get(0).getText());
        assertTrue(List.of(antes, agora()).contains(achar(ponto, JTextField.class).get(0).getText()));

        // Reopening with no data files leaves the combo empty, so registering must be refused and
        // no ponto file created.
        fechar();
        limpar();
        abrir();
        clicar(abas.getComponentAt(1), "Registrar Ponto");
        assertEquals("Selecione um funcionário e informe a data/hora.", responder(null));
        assertFalse(Files.exists(PONTO));
    }

    private void abrir() throws Exception {
        ControleDePontoApp.main(new String[0]);
        // Waits for events already queued by main before searching the frames.
        SwingUtilities.invokeAndWait(() -> {});
        for (Frame f : Frame.getFrames()) {
            // Frame.getFrames still returns disposed frames, hence the isDisplayable check.
            if (f instanceof ControleDePontoApp && f.isDisplayable()) abas = achar(f, JTabbedPane.class).get(0);
        }
    }

    private void liberar() throws Exception {
        clicar(abas.getComponentAt(0), "Liberar Cadastro (Senha)");
        responder("admin123");
    }

    private static String agora() {
        // Same zone and pattern as the field text compared in registraPontoERecusaSemFuncionario.
        return ZonedDateTime.now(ZoneId.of("America/Sao_Paulo")).format(DateTimeFormatter.ofPattern("dd-MM-yy HH:mm"));
    }

    private List<String> itens() {
        JComboBox<?> combo = achar(abas.getComponentAt(1), JComboBox.class).get(0);
        List<String> itens = new ArrayList<>();
        for (int i = 0; i < combo.getItemCount(); i++) itens.add((String) combo.getItemAt(i));
        return itens;
    }

    private static void digitar(Component raiz, String texto) throws Exception {
        SwingUtilities.invokeAndWait(() -> achar(raiz, JTextField.class).get(0).setText(texto));
    }

    /** Clicks later on the event thread, so that a modal dialog it opens doesn't block the test. */
    private static void clicar(Component raiz, String texto) throws Exception {
        SwingUtilities.invokeLater(botao(raiz, texto)::doClick);
        // Returns even when the click opened a modal dialog, because a modal dialog keeps
        // dispatching the event queue.
        SwingUtilities.invokeAndWait(() -> {});
    }

    /** Waits for the open dialog, types the text if given, presses its first button (OK). */
    private static String responder(String texto) throws Exception {
        JDialog dialogo = null;
        // Polls every 50 ms for at most 100 tries, about five seconds, keeping the last showing
        // JDialog seen.
        for (int i = 0; i < 100 && dialogo == null; i++) {
            Thread.sleep(50);
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) dialogo = (JDialog) w;
            }
        }
        assertNotNull(dialogo, "nenhum diálogo aberto");
        JDialog aberto = dialogo;
        String mensagem = (String) achar(aberto, JOptionPane.class).get(0).getMessage();
        SwingUtilities.invokeAndWait(() -> {
            if (texto != null) achar(aberto, JTextField.class).get(0).setText(texto);
            achar(aberto, JButton.class).get(0).doClick();
        });
        // Lets the code that follows the dialog run, such as a file write or the next dialog
        // opening.
        SwingUtilities.invokeAndWait(() -> {});
        return mensagem;
    }

    private static JButton botao(Component raiz, String texto) {
        // Fails the test with NoSuchElementException when no button has exactly this text.
        return achar(raiz, JButton.class).stream().filter(b -> texto.equals(b.getText())).findFirst().orElseThrow();
    }

    private static <T> List<T> achar(Component raiz, Class<T> tipo) {
        List<T> achados = new ArrayList<>();
        // Depth-first with the root checked first, so get(0) is the first match in tree order.
        if (tipo.isInstance(raiz)) achados.add(tipo.cast(raiz));
        if (raiz instanceof Container) {
            for (Component c : ((Container) raiz).getComponents()) achados.addAll(achar(c, tipo));
        }
        return achados;
    }
}
