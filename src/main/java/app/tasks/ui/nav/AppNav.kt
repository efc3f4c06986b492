/*
 * Defines the app's navigation graph and an auth guard that keeps the current screen consistent
 * with the login session. AppNav watches two things: the session flow from SessionManager and the
 * route of the current back-stack entry. Whenever either changes, it may redirect by clearing the
 * whole back stack. AppNavHost declares every destination and wires each screen's callbacks to
 * navigate forward or pop back. Screens whose routes carry path arguments get those values through
 * Koin parametersOf into their view models.
 */
package app.tasks.ui.nav

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument

import app.tasks.data.repo.SessionManager

import app.tasks.ui.admin.IssueQrScreen
import app.tasks.ui.admin.RegisterCardScreen
import app.tasks.ui.admin.UsersScreen
import app.tasks.ui.board.BoardScreen
import app.tasks.ui.history.DayHistoryScreen
import app.tasks.ui.login.AdminLoginScreen
import app.tasks.ui.login.LoginScreen
import app.tasks.ui.newtask.NewTaskScreen
import app.tasks.ui.settings.SettingsScreen
import app.tasks.ui.taskdetail.TaskDetailScreen

import org.koin.androidx.compose.koinViewModel
import org.koin.core.context.GlobalContext
import org.koin.core.parameter.parametersOf

/**
 * These strings must match the route patterns declared in AppNavHost exactly, because the guard
 * compares against destination.route, which is the pattern with placeholders rather than the
 * filled-in path; renaming a pattern there without updating it here lets non-admins stay on that
 * screen.
 */
private val ADMIN_ROUTES = setOf(
    "users",
    "register-card/{userId}/{nombre}",
    "issue-qr/{userId}/{nombre}",
)

@Composable
fun AppNav(
    navController: NavHostController = rememberNavController(),
    session: SessionManager = GlobalContext.get().get(),
) {
    // A null value here is treated as logged out.
    val current by session.session.collectAsStateWithLifecycle()
    // Observing the back-stack entry is what makes the guard's effect restart after every
    // navigation, not only on session changes.
    val backEntry by navController.currentBackStackEntryAsState()
    val currentRoute = backEntry?.destination?.route

    // Auth guard: logged-out users can only be on 'login', 'admin-login' and 'settings' (server URL);
    // logged-in users can't be on them and can't be on admin-only routes
    // unless they're actually an admin. Re-evaluates on session change and
    // on every navigation.
    LaunchedEffect(current, currentRoute) {
        val user = current
        // The route is read from navController at effect time; if no destination is set yet, no
        // redirect is attempted.
        val route = navController.currentDestination?.route ?: return@LaunchedEffect
        when {
            user == null && route != "login" && route != "admin-login" && route != "settings" -> {
                // popUpTo(0) inclusive empties the entire stack, so Back cannot return to a
                // protected screen; e.g. a session ending while on "task/{taskId}" leaves only
                // "login".
                navController.navigate("login") { popUpTo(0) { inclusive = true } }
            }
            // Branches are checked in order, so a logged-in user on a login screen is sent to
            // board before the admin check runs; "settings" matches no branch and is allowed both
            // ways.
            user != null && (route == "login" || route == "admin-login") -> {
                navController.navigate("board") { popUpTo(0) { inclusive = true } }
            }
            // Example: a non-admin on "issue-qr/{userId}/{nombre}" is sent to "board" with the
            // stack cleared.
            user != null && !user.isAdmin && route in ADMIN_ROUTES -> {
                navController.navigate("board") { popUpTo(0) { inclusive = true } }
            }
        }
    }

    AppNavHost(navController)
}

@Composable
private fun AppNavHost(
    navController: NavHostController
) {
    // Every launch begins at "login"; if a session already exists, the guard immediately replaces
    // it with "board".
    NavHost(navController, startDestination = "login") {
        composable("login") {
            LoginScreen(
                onAdminLogin = { navController.navigate("admin-login") },
                onSettings = { navController.navigate("settings") },
            )
        }

        composable("admin-login") {
            AdminLoginScreen(onBack = { navController.popBackStack() })
        }

        composable("board") {
            // Task ids are turned into concrete paths by Routes.taskDetail, the same helper
            // day-history uses.
            BoardScreen(
                onOpenTask = { id -> navController.navigate(Routes.taskDetail(id)) },
                onNewTask = { navController.navigate("new-task") },
                onHistory = { navController.navigate("day-history") },
                onUsers = { navController.navigate("users") },
                onSettings = { navController.navigate("settings") },
            )
        }

        composable("new-task") {
            NewTaskScreen(onBack = { navController.popBackStack() })
        }

        composable(
            "task/{taskId}",
            arguments = listOf(navArgument("taskId") { type = NavType.StringType }),
        ) { entry ->
            val taskId = entry.arguments?.getString("taskId") ?: ""
            // A missing argument becomes an empty string, and the id reaches the view model as its
            // Koin definition parameter.
            TaskDetailScreen(onBack = { navController.popBackStack() }, vm = koinViewModel(parameters = { parametersOf(taskId) }))
        }

        composable("day-history") {
            DayHistoryScreen(
                onBack = { navController.popBackStack() },
                onOpenTask = { id -> navController.navigate(Routes.taskDetail(id)) },
            )
        }

        composable("users") {
            UsersScreen(
                onBack = { navController.popBackStack() },
                onRegisterCardClick = { userId, nombre ->
                    navController.navigate(Routes.registerCard(userId, nombre))
                },
                onIssueQrClick = { userId, nombre ->
                    navController.navigate(Routes.issueQr(userId, nombre))
                },
            )
        }

        composable(
            "register-card/{userId}/{nombre}",
            arguments = listOf(
                navArgument("userId") { type = NavType.StringType },
                navArgument("nombre") { type = NavType.StringType },
            ),
        ) { entry ->
            val userId = entry.arguments?.getString("userId") ?: ""
            // userId and nombre are passed to parametersOf positionally in this order, so the view
            // model definition must expect them the same way; issue-qr below relies on the same
            // order.
            val nombre = entry.arguments?.getString("nombre") ?: ""
            RegisterCardScreen(
                onFinished = { navController.popBackStack() },
                vm = koinViewModel(parameters = { parametersOf(userId, nombre) }),
            )
        }

        composable(
            "issue-qr/{userId}/{nombre}",
            arguments = listOf(
                navArgument("userId") { type = NavType.StringType },
                navArgument("nombre") { type = NavType.StringType },
            ),
        ) { entry ->
            val userId = entry.arguments?.getString("userId") ?: ""
            val nombre = entry.arguments?.getString("nombre") ?: ""
            IssueQrScreen(
                onBack = { navController.popBackStack() },
                vm = koinViewModel(parameters = { parametersOf(userId, nombre) }),
            )
        }

        // Reachable from both login and board, so popBackStack returns to whichever screen opened
        // it.
        composable("settings") {
            SettingsScreen(onBack = { navController.popBackStack() })
        }
    }
}
