/*
 * Keeps every loan in memory, keyed by its own id, and persists the whole set as pretty-printed
 * JSON in loans.json in the plugin's data folder. The constructor reads that file at once, and new
 * offers come in through createLoanRequest. Callers change status and payments on the returned
 * Loan objects directly, so a later saveLoans writes those changes.
 */
package renlaro.loansNow;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.entity.Player;

public class LoanManager {
    private final LoansNow plugin;
    /**
     * A concurrent map, so iterating the values while another call adds a loan does not throw
     * ConcurrentModificationException.
     */
    private final Map<UUID, Loan> loans = new ConcurrentHashMap<>(); // Todos los préstamos indexados por su ID
    private final File loansFile;
    private final Gson gson;

    public LoanManager(LoansNow plugin) {
        this.plugin = plugin;
        this.loansFile = new File(plugin.getDataFolder(), "loans.json");
        this.gson = new GsonBuilder().setPrettyPrinting().create();
        // Loading runs in the constructor, so saved loans are present before any command uses the
        // manager.
        loadLoans();
    }

    // Crear una nueva solicitud de préstamo
    public Loan createLoanRequest(Player lender, Player borrower, double amount, double interest){
        Loan loan = new Loan(lender.getUniqueId(), borrower.getUniqueId(), amount, interest);
        loans.put(loan.getId(), loan);
        return loan;
    }

    // Buscar la oferta de préstamo pendiente más reciente para un jugador
    public Optional<Loan> getPendingLoan(Player borrower){
        // Picks the newest pending offer from any lender, chosen by creation timestamp.
        return loans.values().stream()
            .filter(l -> l.getBorrowerId().equals(borrower.getUniqueId()))
            .filter(l -> l.getStatus() == Loan.LoanStatus.PENDING_ACCEPTANCE)
            .max(Comparator.comparingLong(Loan::getTimestamp));
    }

    // Obtener los préstamos activos de un prestatario
    public List<Loan> getActiveLoans(UUID borrowerId){
        // Returns a new list on each call; removing from it leaves the map unchanged.
        return loans.values().stream()
            .filter(l -> l.getBorrowerId().equals(borrowerId))
            .filter(l -> l.getStatus() == Loan.LoanStatus.ACTIVE)
            .collect(Collectors.toList());
    }

    public void saveLoans() {
        try (Writer writer = new FileWriter(loansFile)) {
            // Writes the values as a JSON array, replacing the file's previous contents; an I/O
            // failure only writes a log line.
            gson.toJson(loans.values(), writer);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save loans: " + e.getMessage());
        }
    }

    private void loadLoans() {
        if (!loansFile.exists()) return;
        try (Reader reader = new FileReader(loansFile)) {
            Type listType = new TypeToken<ArrayList<Loan>>() {}.getType();
            List<Loan> loadedLoans = gson.fromJson(reader, listType);
            // An empty file makes fromJson return null, which leaves the map empty.
            if (loadedLoans != null) {
                for (Loan loan : loadedLoans) {
                    this.loans.put(loan.getId(), loan);
                }
            }
        } catch (IOException e) {
            plugin.getLogger().severe("Could not load loans: " + e.getMessage());
        }
    }
    
    public Collection<Loan> getAllLoans() {
        // A live view of the map, not a copy: status changes made through it affect the stored
        // loans.
        return this.loans.values();
    }
}
