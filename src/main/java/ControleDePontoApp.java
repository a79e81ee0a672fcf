/*
 * A Swing window that records employee names and time-clock entries in two plain-text files in the
 * working directory. The "Registro de Ponto" tab is built at startup, while the registration tab
 * at index 0 is only built after the password prompt succeeds. The two tabs share one employee
 * list: each name saved on the registration tab is appended to the employee file, and the combo
 * box is then reloaded from that file. Each clock entry is appended to the record file as "name -
 * date/time" and echoed in the log area.
 */
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class ControleDePontoApp extends JFrame {
    /**
     * Set only by criarPainelCadastro, so it stays null until the registration tab is unlocked.
     */
    private JTextField nomeCadastroField;
    /**
     * Created in criarPainelPonto before any reload, which atualizarComboFuncionarios requires
     * because it dereferences this field without a null check.
     */
    private JComboBox<String> comboFuncionarios;
    private JTextField dataHoraField;
    private JTextArea logArea;

    /**
     * Relative file names, so both files resolve against the process working directory.
     */
    private final String ARQ_FUNC = "funcionarios.txt";
    private final String ARQ_PONTO = "registros_ponto.txt";

    public ControleDePontoApp() {
        setTitle("Sistema de Controle de Ponto");
        setSize(560, 400);
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setLayout(new BorderLayout());

        JTabbedPane abas = new JTabbedPane();

        JPanel cadastroProtegido = new JPanel(new BorderLayout());
        JButton btnLiberarCadastro = new JButton("Liberar Cadastro (Senha)");
        cadastroProtegido.add(btnLiberarCadastro, BorderLayout.CENTER);
        // Canceling the dialog yields null, which fails the equals check and shows the denial
        // message like a wrong entry. On a match the placeholder at tab index 0 is swapped for a
        // freshly built registration panel.
        btnLiberarCadastro.addActionListener(e -> {
            String senha = JOptionPane.showInputDialog(this, "Digite a senha de administrador:");
            if ("admin123".equals(senha)) {
                abas.setComponentAt(0, criarPainelCadastro());
                abas.setTitleAt(0, "Cadastro de Funcionário (Liberado)");
            } else {
                JOptionPane.showMessageDialog(this, "Senha incorreta. Acesso negado.");
            }
        });

        abas.addTab("Acesso Restrito", cadastroProtegido);
        abas.addTab("Registro de Ponto", criarPainelPonto());

        add(abas, BorderLayout.CENTER);
        setVisible(true);
    }

    private JPanel criarPainelCadastro() {
        JPanel painel = new JPanel(new BorderLayout());
        JPanel form = new JPanel(new FlowLayout());
        nomeCadastroField = new JTextField(20);
        JButton btnCadastrar = new JButton("Cadastrar");
        form.add(new JLabel("Nome do Funcionário:"));
        form.add(nomeCadastroField);
        form.add(btnCadastrar);
        painel.add(form, BorderLayout.NORTH);

        JTextArea areaCadastro = new JTextArea();
        areaCadastro.setEditable(false);
        painel.add(new JScrollPane(areaCadastro), BorderLayout.CENTER);

        btnCadastrar.addActionListener(e -> {
            String nome = nomeCadastroField.getText().trim();
            if (nome.isEmpty()) {
                JOptionPane.showMessageDialog(this, "Nome não pode estar vazio!");
                return;
            }
            // Opens in append mode with UTF-8, the same charset Files.readAllLines uses by default
            // when the combo box is reloaded.
            try (FileWriter fw = new FileWriter(ARQ_FUNC, StandardCharsets.UTF_8, true)) {
                fw.write(nome + "\n");
                areaCadastro.append("Cadastrado: " + nome + "\n");
                nomeCadastroField.setText("");
                // The writer is still open inside the try block, so flushing here puts the new
                // name on disk before atualizarComboFuncionarios rereads the file.
                fw.flush();
                atualizarComboFuncionarios();
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(this, "Erro ao salvar funcionário.");
            }
        });

        return painel;
    }

    private JPanel criarPainelPonto() {
        JPanel painel = new JPanel(new BorderLayout());

        JPanel form = new JPanel(new GridLayout(3, 2, 5, 5));
        comboFuncionarios = new JComboBox<>();
        atualizarComboFuncionarios();

        dataHoraField = new JTextField(20);
        // Two-digit day, month and year, then hour (00-23) and minute, each separated as shown.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd-MM-yy HH:mm");
        dataHoraField.setText(ZonedDateTime.now(ZoneId.of("America/Sao_Paulo")).format(formatter));

        JButton btnRegistrar = new JButton("Registrar Ponto");

        form.add(new JLabel("Funcionário:"));
        form.add(comboFuncionarios);
        form.add(new JLabel("Data e Hora:"));
        form.add(dataHoraField);
        form.add(new JLabel());
        form.add(btnRegistrar);

        painel.add(form, BorderLayout.NORTH);

        logArea = new JTextArea();
        logArea.setEditable(false);
        painel.add(new JScrollPane(logArea), BorderLayout.CENTER);

        btnRegistrar.addActionListener(e -> {
            String nome = (String) comboFuncionarios.getSelectedItem();
            String dataHora = dataHoraField.getText().trim();
            // The selected item is null when the employee list is empty. The date text is stored
            // as typed and is never parsed or validated.
            if (nome == null || nome.isEmpty() || dataHora.isEmpty()) {
                JOptionPane.showMessageDialog(this, "Selecione um funcionário e informe a data/hora.");
                return;
            }
            String registro = nome + " - " + dataHora;
            try (FileWriter fw = new FileWriter(ARQ_PONTO, StandardCharsets.UTF_8, true)) {
                fw.write(registro + "\n");
                logArea.append("Registrado: " + registro + "\n");
                // Refreshed only after a successful write, so a failed save leaves the typed value
                // in place for a retry.
                dataHoraField.setText(ZonedDateTime.now(ZoneId.of("America/Sao_Paulo")).format(formatter));
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(this, "Erro ao registrar ponto.");
            }
        });

        return painel;
    }

    private void atualizarComboFuncionarios() {
        // Clearing first means a reload never keeps stale entries. Duplicate names in the file
        // appear once per line.
        comboFuncionarios.removeAllItems();
        try {
            // A missing file, such as before the first registration, throws an IOException that is
            // swallowed, leaving the combo box empty. Blank lines are skipped.
            List<String> funcionarios = Files.readAllLines(Paths.get(ARQ_FUNC)).stream()
                    .filter(l -> !l.trim().isEmpty())
                    .collect(Collectors.toList());
            for (String nome : funcionarios) {
                comboFuncionarios.addItem(nome);
            }
        } catch (IOException ignored) {}
    }

    public static void main(String[] args) {
        // Builds the frame on the Swing event dispatch thread.
        SwingUtilities.invokeLater(ControleDePontoApp::new);
    }
}
