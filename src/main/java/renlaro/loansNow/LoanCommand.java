/*
 * Handles the loan command for players by dispatching on the first argument to offer, accept,
 * reject, collect or reload, and supplies tab completion. Each handler checks its arguments, looks
 * up loans in the shared LoanManager, and moves money through the Vault Economy. It then changes
 * the loan's status or payment fields in place. A loan must be offered before it can be accepted
 * or rejected, and only accepted loans can be collected. Collecting a partial amount starts a
 * thirty-minute cooldown stored on the loan.
 */
package renlaro.loansNow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class LoanCommand implements CommandExecutor, TabCompleter{
    private final LoansNow plugin;
    private final LoanManager loanManager;

    /**
     * Takes the manager from the plugin at construction, so the plugin must have created its
     * LoanManager before this command is built.
     */
    public LoanCommand(LoansNow plugin) {
        this.plugin = plugin;
        this.loanManager = plugin.getLoanManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and other non-player senders are refused, since every handler needs a Player as
        // lender or borrower.
        if(!(sender instanceof Player)){
            sender.sendMessage(plugin.getMessage("error.player-only-command"));
            return true;
        }

        Player player = (Player) sender;
        if (args.length == 0) {
            sendHelp(player);
            return true;
        }
        // Subcommand matching ignores case. Unknown subcommands fall through to the help text, and
        // true is always returned so Bukkit does not print its own usage message.
        String subCommand = args[0].toLowerCase();
        switch (subCommand) {
            case "ofrecer":
                handleOffer(player, args);
                break;
            case "aceptar":
                handleAccept(player, args);
                break;
            case "rechazar":
                handleReject(player, args);
                break;
            case "cobrar":
                handleCollect(player, args);
                break;
            case "reload":
                handleReload(player);
                break;
            default:
                sendHelp(player);
                break;
        }
        return true;
    }

    /**
     * Expects args as: subcommand, online borrower name, amount, interest percent.
     */
    private void handleOffer(Player lender, String[] args){
        if(args.length < 4){
            lender.sendMessage(plugin.getMessage("error.usage-offer"));
            return;
        }

        Player borrower = Bukkit.getPlayer(args[1]);
        if(borrower == null){
            lender.sendMessage(plugin.getMessage("error.player-not-found"));
            return;
        }
        if (borrower.equals(lender)) {
            lender.sendMessage(plugin.getMessage("error.cannot-loan-self"));
            return;
        }
        double amount;
        double interest;
        try {
            amount = Double.parseDouble(args[2]);
            interest = Double.parseDouble(args[3]);
        } catch (NumberFormatException e) {
            lender.sendMessage(plugin.getMessage("error.invalid-amount-interest"));
            return;
        }
        // parseDouble accepts "NaN" and "Infinity", so finite values are checked separately before
        // the sign check.
        if (!Double.isFinite(amount) || !Double.isFinite(interest)) {
            lender.sendMessage(plugin.getMessage("error.invalid-amount-interest"));
            return;
        }
        // Zero interest is allowed; a zero or negative amount is not.
        if (amount <= 0 || interest < 0) {
            lender.sendMessage(plugin.getMessage("error.amount-interest-positive"));
            return;
        }
        // Verificar fondos del prestamista
        Economy econ = LoansNow.getEconomy();
        // The balance is only checked here, not reserved; the money moves at acceptance, where it
        // is checked again.
        if (econ.getBalance(lender) < amount) {
            lender.sendMessage(plugin.getMessage("error.insufficient-funds-lender"));
            return;
        }
        // Advertencia si el prestatario ya tiene deudas
        List<Loan> activeLoans = loanManager.getActiveLoans(borrower.getUniqueId());
        // Only warns the lender; the offer is still created even if the borrower already owes on
        // other loans. Total debt sums remaining amounts, e.g. two loans with 200 and 350 left
        // report 550.00.
        if (!activeLoans.isEmpty()) {
            double totalDebt = activeLoans.stream().mapToDouble(Loan::getRemainingAmount).sum();
            lender.sendMessage(plugin.getMessage("warning.active-loans-warning")
                    .replace("%count%", String.valueOf(activeLoans.size()))
                    .replace("%total_debt%", String.format("%.2f", totalDebt)));
        }
        // The offer is stored in the manager right away; nothing is withdrawn until the borrower
        // accepts.
        Loan loan = loanManager.createLoanRequest(lender, borrower, amount, interest);
        lender.sendMessage(plugin.getMessage("success.loan-offer-sent")
                .replace("%borrower%", borrower.getName()));

        borrower.sendMessage(plugin.getRawMessage("messages.success.loan-offer-received")
                .replace("%lender%", lender.getName())
                .replace("%amount%", String.valueOf(amount))
                .replace("%interest%", String.valueOf(interest)));

        // Shows the principal plus interest, e.g. 1000 at 5 percent shows 1050.0.
        borrower.sendMessage(plugin.getRawMessage("messages.success.total-owed")
                .replace("%total_owed%", String.valueOf(loan.getTotalOwed())));

        borrower.sendMessage(plugin.getRawMessage("messages.success.accept-reject-prompt")
                .replace("%lender%", lender.getName()));
    }
    
    private void handleAccept(Player borrower, String[] args) {
        if (args.length < 2) {
            borrower.sendMessage(plugin.getMessage("error.usage-accept"));
            return;
        }

        // The lender must be online, since this name lookup only finds online players.
        Player lender = Bukkit.getPlayer(args[1]);
        if (lender == null) {
            borrower.sendMessage(plugin.getMessage("error.lender-not-found"));
            return;
        }

        // If the same lender sent several pending offers, the newest by creation time is accepted
        // and the older ones stay pending.
        Optional<Loan> loanOpt = loanManager.getAllLoans().stream()
                .filter(l -> l.getBorrowerId().equals(borrower.getUniqueId()))
                .filter(l -> l.getLenderId().equals(lender.getUniqueId()))
                .filter(l -> l.getStatus() == Loan.LoanStatus.PENDING_ACCEPTANCE)
                .max((l1, l2) -> Long.compare(l1.getTimestamp(), l2.getTimestamp()));

        if (!loanOpt.isPresent()) {
            borrower.sendMessage(plugin.getMessage("error.no-loan-offers"));
            return;
        }

        Loan loan = loanOpt.get();
        Economy econ = LoansNow.getEconomy();

        // Rechecks the lender's balance because it may have dropped since the offer. On failure
        // both players are told and the loan stays pending.
        if (econ.getBalance(lender) < loan.getOriginalAmount()) {
            borrower.sendMessage(plugin.getMessage("error.lender-insufficient-funds-accept"));
            lender.sendMessage(plugin.getMessage("error.loan-failed-lender").replace("%borrower%", borrower.getName()));
            return;
        }

        // Moves only the principal from the lender to the borrower; the interest is owed back
        // later, and the loan becomes ACTIVE after the transfer.
        econ.withdrawPlayer(lender, loan.getOriginalAmount());
        econ.depositPlayer(borrower, loan.getOriginalAmount());

        loan.setStatus(Loan.LoanStatus.ACTIVE);

        borrower.sendMessage(plugin.getMessage("success.loan-accepted-borrower").replace("%lender%", lender.getName()));  
        lender.sendMessage(plugin.getMessage("success.loan-accepted-lender").replace("%borrower%", borrower.getName()));
    }
    
    /**
     * Needs the loansnow.reload permission; the other subcommands check no permission here.
     */
    private void handleReload(Player player) {
        // Verificar permiso
        if (!player.hasPermission("loansnow.reload")) {
            player.sendMessage(plugin.getMessage("error.reload-permission-denied"));
            return;
        }
        
        plugin.reloadPluginConfig(); // Llama al método de recarga en la clase principal
        player.sendMessage(plugin.getMessage("success.config-reloaded"));
    }
    
    private void handleReject(Player borrower, String[] args) {
        if (args.length < 2) {
            borrower.sendMessage(plugin.getMessage("error.usage-reject"));
            return;
        }
        // Buscar al prestamista por nombre, aunque esté offline
        String lenderName = args[1];
        // Resolves by name without requiring the lender to be online, so an offer can be rejected
        // after the lender logs off.
        OfflinePlayer offlineLender = Bukkit.getOfflinePlayer(lenderName);

        // Buscar la oferta de préstamo pendiente
        Optional<Loan> loanOpt = loanManager.getAllLoans().stream()
            .filter(l -> l.getBorrowerId().equals(borrower.getUniqueId()))
            .filter(l -> l.getLenderId().equals(offlineLender.getUniqueId()))
            .filter(l -> l.getStatus() == Loan.LoanStatus.PENDING_ACCEPTANCE)
            .findFirst();

        if (loanOpt.isPresent()) {
            Loan loan = loanOpt.get();
            // Rejected loans stay in the manager with REJECTED status; nothing is removed and no
            // money moves.
            loan.setStatus(Loan.LoanStatus.REJECTED);
            
            borrower.sendMessage(plugin.getMessage("success.loan-rejected-borrower"));
            
            // Online state is checked before casting to Player, and an offline lender gets no
            // notice.
            if (offlineLender.isOnline()) {
                ((Player) offlineLender).sendMessage(plugin.getMessage("success.loan-rejected-lender").replace("%borrower%", borrower.getName()));
            }
        } else {
            borrower.sendMessage(plugin.getMessage("error.no-offer-found").replace("%lender%", lenderName));
        }
    }

    /**
     * Collects from one ACTIVE loan that the caller lent to the named borrower, who may be
     * offline. If several such loans exist, the first one found is used.
     */
    private void handleCollect(Player lender, String[] args){
        if(args.length < 2){
            lender.sendMessage(plugin.getMessage("error.usage-collect"));
            return;
        }
        String borrowerName = args[1];

        OfflinePlayer offlineBorrower = Bukkit.getOfflinePlayer(borrowerName);

        Optional<Loan> loanOpt = loanManager.getActiveLoans(offlineBorrower.getUniqueId()).stream()
            .filter(l -> l.getLenderId().equals(lender.getUniqueId()))
            .findFirst();

        if(loanOpt.isEmpty()){
            lender.sendMessage(plugin.getMessage("error.no-active-loans").replace("%borrower%", borrowerName));
            return;
        }
        Loan loan = loanOpt.get();
        long now = System.currentTimeMillis();

        // toMinutes truncates, so one is added to the shown wait: 90 seconds left shows 2 minutes
        // and 20 seconds left shows 1.
        if(now < loan.getNextAllowedCollectionTime()){
            long remainingMillis = loan.getNextAllowedCollectionTime() - now;
            long remainingMinutes = TimeUnit.MILLISECONDS.toMinutes(remainingMillis);
            lender.sendMessage(plugin.getMessage("error.collection-cooldown").replace("%minutes%", String.valueOf(remainingMinutes + 1)));
            return;
        }

        double owedAmount = loan.getRemainingAmount();
        Economy econ = LoansNow.getEconomy();
        double borrowerBalance = econ.getBalance(offlineBorrower);

        // An empty or negative balance collects nothing and starts no cooldown.
        if(borrowerBalance <= 0){
            lender.sendMessage(plugin.getMessage("error.borrower-no-funds"));
            return;
        }

        double amountToCollect;
        boolean isFullCollection;
        // Takes the full remainder if the borrower can cover it, otherwise the whole balance.
        // Example: 1050 remaining and a balance of 400 collects 400, leaving 650.
        if(borrowerBalance >= owedAmount){
            amountToCollect = owedAmount;
            isFullCollection = true;
        }else{
            amountToCollect = borrowerBalance;
            isFullCollection = false;
        }

        econ.withdrawPlayer(offlineBorrower, amountToCollect);
        econ.depositPlayer(lender, amountToCollect);
        // Adds to the amount already paid, so repeated partial collections accumulate until the
        // remainder is covered.
        loan.setAmountPaid(loan.getAmountPaid() + amountToCollect);
        loan.setLastCollectionTime(now);

        if(isFullCollection){
            // A full collection closes the loan, so getActiveLoans no longer returns it.
            loan.setStatus(Loan.LoanStatus.COMPLETED);
            lender.sendMessage(plugin.getMessage("success.loan-fully-collected").replace("%amount%", String.valueOf(amountToCollect)));

            if(offlineBorrower.isOnline()){
                ((Player) offlineBorrower).sendMessage(plugin.getMessage("success.borrower-paid-loan").replace("%lender%", lender.getName()));
            }
        }else{
            // Only partial collections set the cooldown, thirty minutes from now; the lender
            // cannot collect again before then.
            loan.setNextAllowedCollectionTime(now + TimeUnit.MINUTES.toMillis(30));
            lender.sendMessage(plugin.getMessage("success.partial-collection").replace("%amount%", String.valueOf(amountToCollect)));

            if(offlineBorrower.isOnline()){
                ((Player) offlineBorrower).sendMessage(plugin.getMessage("success.borrower-partial-payment").replace("%amount%", String.valueOf(amountToCollect)));
            }
        }
    }
    
    private void sendHelp(Player player) {
        player.sendMessage(plugin.getMessage("help.header"));
        player.sendMessage(plugin.getMessage("help.offer"));
        player.sendMessage(plugin.getMessage("help.accept"));
        player.sendMessage(plugin.getMessage("help.reject"));
        player.sendMessage(plugin.getMessage("help.collect"));
        player.sendMessage(plugin.getMessage("help.reload"));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!(sender instanceof Player)) {
            return null; // Usa las sugerencias por defecto para quien no es jugador
        }
        
        List<String> completions = new ArrayList<>();

        // Completes the subcommand from the typed prefix, ignoring case.
        if (args.length == 1) {
            // Sugerencias para el subcomando principal
            List<String> subcommands = Arrays.asList("ofrecer", "aceptar", "rechazar", "cobrar", "reload");
            for (String sub : subcommands) {
                if (sub.startsWith(args[0].toLowerCase())) {
                    completions.add(sub);
                }
            }
        } else if (args.length == 2) {
            // Sugerencias para el jugador (prestatario o prestamista)
            String subcommand = args[0].toLowerCase();
            // Every subcommand except reload takes a player name second. Only online players are
            // suggested, even though reject and collect also accept offline names.
            if (subcommand.equals("ofrecer") || subcommand.equals("aceptar") || subcommand.equals("rechazar") || subcommand.equals("cobrar")) {
                for (Player p : Bukkit.getOnlinePlayers()) {
                    if (p.getName().toLowerCase().startsWith(args[1].toLowerCase())) {
                        completions.add(p.getName());
                    }
                }
            }
        }
        
        return completions;
    }
}
