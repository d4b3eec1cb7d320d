// Parte do servidor stand-in (nao e o Paper): agendador em ticks. Pode ser chamado de qualquer
// thread; as tarefas rodam na thread que chama tick(), na ordem em que foram agendadas.
package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Time moves only when tick() is called, and tasks have no async variant and no task id, unlike
 * Bukkit's scheduler.
 */
final class StandInScheduler implements BukkitScheduler {
    private final StandInServer server;
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    StandInScheduler(StandInServer server) {
        this.server = server;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 1L, 0L);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, Math.max(1L, delay), Math.max(1L, period));
    }

    private synchronized Task schedule(Plugin plugin, Runnable run, long delay, long period) {
        Task task = new Task(plugin, run, currentTick + delay, period);
        tasks.add(task);
        return task;
    }

    void tick() {
        List<Task> due;
        synchronized (this) {
            currentTick++;
            due = tasks.stream().filter(t -> t.next <= currentTick).toList();
            for (Task t : due) {
                if (t.period > 0) t.next += t.period;
                else tasks.remove(t);
            }
        }
        for (Task t : due) {
            // Uma tarefa cancelada por outra no mesmo tick nao roda mais.
            if (t.cancelled) continue;
            try {
                t.run.run();
            } catch (Throwable e) {
                // Bukkit logs a failing task as a warning with its stack trace to the plug-in's
                // logger; here it becomes one printed server line.
                server.print("[server] Erro numa tarefa de " + t.plugin.getName() + ": " + e);
            }
        }
    }

    synchronized boolean hasPendingOnce() {
        return tasks.stream().anyMatch(t -> t.period == 0);
    }

    synchronized void cancelAll(Plugin plugin) {
        for (Task t : List.copyOf(tasks)) if (t.plugin == plugin) t.cancel();
    }

    private final class Task implements BukkitTask {
        private final Plugin plugin;
        private final Runnable run;
        private final long period;
        private long next;
        private volatile boolean cancelled;

        private Task(Plugin plugin, Runnable run, long next, long period) {
            this.plugin = plugin;
            this.run = run;
            this.next = next;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
            synchronized (StandInScheduler.this) {
                tasks.remove(this);
            }
        }
    }
}
